/*
 * Checks the two entry points that start the video player and the full-screen picture viewer. Each
 * test builds a plain host activity, calls the static start method, and reads the intent
 * Robolectric records as the next started activity. The picture test then builds the viewer from
 * that intent and waits for the image to arrive.
 */
package net.veldedor.videodownloaderapp.file.browse

import android.graphics.Bitmap
import android.os.Looper
import com.github.chrisbanes.photoview.PhotoView
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.player.main.VideoPlayerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The public "play video" and "show picture" calls the file lists and the WhatsApp saver use. */
@RunWith(RobolectricTestRunner::class)
class BrowseStartTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startAtOpensThePlayerScreenWithThePathsAndIndex() {
        // Index 1 picks the second path; the player gets the whole array plus the index rather
        // than a single path.
        val paths = arrayOf("/sdcard/a.mp4", "/sdcard/b.mp4")
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        VideoPlayActivity.startAt(host, paths, 1)
        val next = shadowOf(host).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, next.component!!.className)
        assertArrayEquals(paths, next.getStringArrayExtra(VideoPlayerActivity.EXTRA_VIDEO_PATHS))
        assertEquals(1, next.getIntExtra(VideoPlayerActivity.EXTRA_PLAY_INDEX, -1))
    }

    @Test
    fun largeImageShowsTheFile() {
        val file = File(app.cacheDir, "shot.png")
        // A real 8 by 6 PNG is written to disk, so the viewer has a file to decode.
        file.outputStream().use { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val host = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        LargeImageActivity.start(host, file.path)
        val next = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(LargeImageActivity::class.java, next).setup().get()
        val photo = activity.findViewById<PhotoView>(R.id.photoView)
        // The image loads asynchronously, so each round drains the main looper and sleeps 20 ms,
        // giving up after 100 rounds (about two seconds); the assert below then fails if nothing
        // arrived.
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (photo.drawable != null) break
            Thread.sleep(20)
        }
        assertNotNull(photo.drawable)
        // Glide scales the picture to the view; its 4:3 shape shows it is the file's
        assertEquals(4.0 / 3, photo.drawable.intrinsicWidth.toDouble() / photo.drawable.intrinsicHeight, 0.02)
    }
}
