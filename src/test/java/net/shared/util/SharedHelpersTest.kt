/*
 * Checks small shared helpers under Robolectric: TimeUtils' day labels and conversions,
 * FileSizeFormatter's unit choice, ClipboardUtil's link extraction with its changed-only variant,
 * and ImageLoader showing a local file in an ImageView. Each test works on the application context
 * and the platform services Robolectric provides.
 */
package net.shared.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import me.dt.imageloader.ImageLoader
import net.veldedor.videodownloaderapp.util.ClipboardUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SharedHelpersTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun fileGroupsAreLabelledByDay() {
        val now = System.currentTimeMillis()
        assertEquals("Today", TimeUtils.formatDateLabel(app, now))
        // 24 hours back falls on the previous day and is labelled Yesterday.
        assertEquals("Yesterday", TimeUtils.formatDateLabel(app, now - 24 * 3600 * 1000L))
        val old = now - 10 * 24 * 3600 * 1000L
        // Ten days back gets a yyyy-MM-dd date formatted in the default locale.
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(old), TimeUtils.formatDateLabel(app, old))
        // Seconds times 1000: 1,700,000,000 s becomes 1,700,000,000,000 ms.
        assertEquals(1_700_000_000_000L, TimeUtils.toMillis(1_700_000_000L))
        // 65,000 ms is 1 minute 5 seconds, shown as 01:05.
        assertEquals("01:05", TimeUtils.formatDuration(65_000))
    }

    @Test
    fun sizesUseTheLargestWholeUnit() {
        assertEquals("0B", FileSizeFormatter.formatFileSize(0))
        // Below 1024 the size stays in bytes; from 1024 it becomes KB with two decimals.
        assertEquals("1023B", FileSizeFormatter.formatFileSize(1023))
        assertEquals("1.00KB", FileSizeFormatter.formatFileSize(1024))
        // 1536 × 1024 = 1,572,864 bytes, which is 1.5 × 1024², so 1.50MB.
        assertEquals("1.50MB", FileSizeFormatter.formatFileSize(1536L * 1024))
        assertEquals("2.00GB", FileSizeFormatter.formatFileSize(2L * 1024 * 1024 * 1024))
    }

    @Test
    fun clipboardGivesTheSharedLinkOnceWhenAskedForChanges() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Watch this https://vm.tiktok.com/ZMabc/ now"))
        // The link is cut out of the words around it.
        assertEquals("https://vm.tiktok.com/ZMabc/", ClipboardUtil.getClipboardUrl(app))
        assertEquals("https://vm.tiktok.com/ZMabc/", ClipboardUtil.getClipboardUrlIfChanged(app, true))
        // Asked again with true while the clip is unchanged, it returns empty; with false the same
        // link comes back.
        assertEquals("", ClipboardUtil.getClipboardUrlIfChanged(app, true))
        assertEquals("https://vm.tiktok.com/ZMabc/", ClipboardUtil.getClipboardUrlIfChanged(app, false))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "no link here"))
        assertEquals("", ClipboardUtil.getClipboardUrl(app))
    }

    @Test
    fun imageLoaderShowsALocalPicture() {
        val file = File(app.cacheDir, "red.png")
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Laid out at 100×100 so the view has a size to load into.
        val view = ImageView(app).apply { layout(0, 0, 100, 100) }
        ImageLoader.load(app, file, view, null)
        // Up to 100 rounds of idling the main looper and sleeping 20 ms, about two seconds, since
        // the picture is set on the view only after the load call has returned.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (view.drawable != null) break
            Thread.sleep(20)
        }
        assertTrue(view.drawable is BitmapDrawable)
    }
}
