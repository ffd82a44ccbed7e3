/*
 * Robolectric tests for FileDownloadListActivity against a local MockWebServer. The first test
 * starts a throttled 150,000-byte download through BrowserDownloader. It then polls, running the
 * main looper each time, until the list gains a row, the task leaves FileManager's downloading
 * list, and a completed media entry holds the full file. The second test checks that the screen is
 * in FileManager's media listeners after setup and is gone after destroy. The download manager and
 * FileManager are shared singletons, so state from one test can reach the next.
 */
package net.veldedor.videodownloaderapp.home.search.download

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.download.component.BrowserDownloadManager
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.DownloadTaskLookup
import net.veldedor.videodownloaderapp.file.FileManager
import okhttp3.Headers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** The downloads list follows a download served on 127.0.0.1 from running to completed. */
@RunWith(RobolectricTestRunner::class)
class FileDownloadListActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Port 0 lets the OS pick a free port, and the server starts as soon as each test instance is
     * constructed.
     */
    private val server = MockWebServer().apply { start(InetAddress.getByName("127.0.0.1"), 0) }

    @After
    fun tearDown() {
        // Pausing every running task keeps a download from outliving its test; otherwise the
        // singleton manager would carry it into the next one.
        BrowserDownloadManager.getInstance().currentDownloadList.forEach { it.pause() }
        server.shutdown()
    }

    /**
     * Fails the test after 20 s; each poll first idles the main looper so that UI updates posted
     * by download threads are applied before the condition is checked again.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun showsTheRunningDownloadThenTheCompletedFile() {
        // Delivering 30,000 bytes per 200 ms spreads the 150,000-byte body over about a second,
        // long enough to observe the row while it is still running.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(150_000) { it.toByte() }))
            .throttleBody(30_000, 200, TimeUnit.MILLISECONDS))
        val url = server.url("/files/clip.mp4").toString()
        val activity = Robolectric.buildActivity(FileDownloadListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Counting relative to the starting size keeps the test independent of rows already
        // present.
        val before = list.adapter!!.itemCount

        assertTrue(BrowserDownloader.getInstance().startDownloadTask(app, url, "clip", "https://page.example/v", Headers.of()))
        waitFor("the running row") { list.adapter!!.itemCount == before + 1 }
        val row = FileManager.getInstance().downloadingList.last()
        // The running task's status must fall within 0..3.
        assertTrue(DownloadTaskLookup.getDownloadStatus(row) in 0..3)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vgContent).visibility)

        // Completion is detected only by the task's mediaId leaving the downloading list.
        waitFor("completion") { FileManager.getInstance().downloadingList.none { it.mediaId == row.mediaId } }
        waitFor("the completed row") {
            // A length of exactly 150,000 bytes proves the whole body reached the local file, not
            // just a partial write.
            FileDownloadListActivity.getMediaList(activity).any { it.mediaId == row.mediaId && File(it.mediaLocalPath!!).length() == 150_000L }
        }
        // Still one extra row: the completed entry takes the running row's place instead of adding
        // a second one.
        assertEquals(before + 1, list.adapter!!.itemCount)
    }

    @Test
    fun closedListNoLongerHearsMediaChanges() {
        val screen = Robolectric.buildActivity(FileDownloadListActivity::class.java).setup()
        assertTrue(FileManager.getInstance().mediaListeners.contains(screen.get()))
        screen.pause().stop().destroy()
        assertFalse(FileManager.getInstance().mediaListeners.contains(screen.get()))
    }
}
