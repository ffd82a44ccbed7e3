/*
 * Exercises WhatsAppActivity against a real folder at Constants.whatsAppStatusesDir, which the
 * test fills before the activity loads. The list fills in asynchronously, so waitUntil pumps the
 * main looper until the expected state appears. Saving a row copies the file into
 * DownloadTaskRegistry's video path, registers it with FileManager and disables that row's save
 * button. With no files, the empty view's open button toasts unless a launcher activity for
 * WhatsApp's package exists. The help icon and its guide popup appear only over a non-empty list.
 */
package net.veldedor.videodownloaderapp.whatsapp

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.download.core.DownloadTaskRegistry
import net.veldedor.videodownloaderapp.Constants
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.FileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The status saver: lists the statuses folder, saves a copy into the app's download folder. */
@RunWith(RobolectricTestRunner::class)
class WhatsAppActivityTest {

    /** The statuses folder outlives a test. */
    @After
    fun tearDown() {
        File(Constants.whatsAppStatusesDir).deleteRecursively()
    }

    private fun waitUntil(condition: () -> Boolean) {
        // Gives up silently after 200 rounds of 20 ms, about 4 s; the assertion after each call is
        // what fails on a timeout.
        for (i in 0 until 200) {
            // Each round runs the main looper first, so posted results reach the views before the
            // condition is read.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun listsStatusesAndSavesACopy() {
        val dir = File(Constants.whatsAppStatusesDir).apply { mkdirs() }
        // clip.MP4 has an upper-case extension and pic.jpg is an image; both are listed while
        // note.txt is not, giving the two items asserted below.
        File(dir, "clip.MP4").writeBytes(ByteArray(1000) { it.toByte() })
        File(dir, "pic.jpg").writeBytes(ByteArray(10))
        File(dir, "note.txt").writeText("x")

        val activity = Robolectric.buildActivity(WhatsAppActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.vgEmpty).visibility)

        // Without a measure and layout pass the RecyclerView has no child rows to search, so it is
        // laid out at 1080 by 1920.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.tvFileName)?.text == "clip.MP4" }
        row.findViewById<View>(R.id.ivWhatsAppDownload).performClick()
        // The copy keeps the source file's name inside the video download folder, and its length
        // of 1000 bytes shows the whole file was copied.
        val copy = File(DownloadTaskRegistry.getVideoDownloadPath() + "clip.MP4")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(activity.getString(R.string.tip_download_success), ShadowToast.getTextOfLatestToast())
        assertTrue(copy.exists())
        assertEquals(1000L, copy.length())
        assertEquals("clip.MP4", FileManager.getInstance().videoList.first().mediaName)

        // A second layout pass picks up the saved row's new state before its button is read.
        list.layout(0, 0, 1080, 1920)
        val saved = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<android.widget.TextView>(R.id.tvFileName)?.text == "clip.MP4" }
        assertFalse(saved.findViewById<View>(R.id.ivWhatsAppDownload).isEnabled)
    }

    @Test
    fun opensWhatsAppWhenInstalledAndShowsTheGuideOnlyOverFiles() {
        val app = RuntimeEnvironment.getApplication()
        val empty = Robolectric.buildActivity(WhatsAppActivity::class.java).setup().get()
        waitUntil { empty.findViewById<View>(R.id.vgEmpty).visibility == View.VISIBLE }
        assertEquals(View.GONE, empty.findViewById<View>(R.id.ivWhatsAppQuestion).visibility)
        empty.findViewById<View>(R.id.vgOpenWhatsApp).performClick()
        assertEquals(empty.getString(R.string.whatsapp_error_not_install), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(empty).nextStartedActivity)

        // Registering a MAIN/LAUNCHER activity for com.whatsapp makes the package manager report
        // WhatsApp as launchable, so the same click now starts it instead of toasting.
        val launcher = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(launcher)
            addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        empty.findViewById<View>(R.id.vgOpenWhatsApp).performClick()
        assertEquals(launcher, shadowOf(empty).nextStartedActivity.component)

        File(Constants.whatsAppStatusesDir).apply { mkdirs() }.resolve("s.jpg").writeBytes(ByteArray(10))
        val activity = Robolectric.buildActivity(WhatsAppActivity::class.java).setup().get()
        waitUntil { (activity.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount ?: 0) > 0 }
        val question = activity.findViewById<View>(R.id.ivWhatsAppQuestion)
        assertEquals(View.VISIBLE, question.visibility)
        question.performClick()
        val guide = shadowOf(app).latestPopupWindow
        assertTrue(guide.isShowing)
        // Tapping the guide's content area does not dismiss it; tvYes does.
        guide.contentView.findViewById<View>(R.id.vgContent).performClick()
        assertTrue(guide.isShowing)
        guide.contentView.findViewById<View>(R.id.tvYes).performClick()
        assertFalse(guide.isShowing)
    }
}
