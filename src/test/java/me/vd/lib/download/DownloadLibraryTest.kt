/*
 * Robolectric tests run the download library end to end against a loopback MockWebServer: they
 * cover plain files, ranged resume, HLS playlists, failures, deletion, ordering, restart recovery,
 * write throttling and HEAD lookups. setUp rebuilds the task manager singleton on a new database,
 * starts the library, registers a recorder for every download event and then starts the server.
 * Tasks start through BrowserDownloader and are found again in BrowserDownloadManager's current
 * list, and their progress is watched through the recorded event names. waitFor polls while idling
 * the main looper, because events are delivered there. storedRow reopens the database file
 * directly to check what was persisted.
 */
package me.vd.lib.download

import android.os.Looper
import com.tencent.mmkv.MMKV
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.core.DownloadTaskRegistry
import me.vd.lib.download.database.DatabaseManager
import me.vd.lib.download.database.DownloadTaskManager
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.download.model.task.HLSDownloadTask
import me.vd.lib.download.notification.DownloadEventCallback
import me.vd.lib.download.utils.DownloadUtils
import me.vd.lib.download.utils.filedownloader.FileDownloader
import okhttp3.Call
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadLibraryTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The list is copy-on-write because callbacks may add to it while the test thread reads and
     * clears it.
     */
    private val events = CopyOnWriteArrayList<String>()
    /**
     * This is set if any event arrives off the main looper, and the plain-file test asserts that
     * this never happens.
     */
    private var offMainThread = false
    /**
     * This holds the taskIdToClear passed to the last failure callback, and it starts at -1 until
     * a failure happens.
     */
    private var failedTaskId = -1

    private val recorder = object : DownloadEventCallback {
        private fun record(name: String) {
            if (Looper.myLooper() != Looper.getMainLooper()) offMainThread = true
            events.add(name)
        }

        override fun onDownloadCreated(downloadTask: AbstractDownloadTask?) = record("created")
        override fun onDownloadStart(downloadTask: AbstractDownloadTask?) = record("start")
        override fun onDownloadWaiting(downloadTask: AbstractDownloadTask?) = record("waiting")
        override fun onDownloadProgressUpdate(downloadTask: AbstractDownloadTask?) = record("progress")
        override fun onDownloadPaused(downloadTask: AbstractDownloadTask?) = record("paused")
        override fun onDownloadComplete(downloadTask: AbstractDownloadTask?) = record("complete")
        override fun onDownloadInvalid(downloadTask: AbstractDownloadTask?) = record("invalid")
        override fun onDownloadDeleted(downloadTask: AbstractDownloadTask?) = record("deleted")
        override fun onDownloadFailed(downloadTask: AbstractDownloadTask?, taskIdToClear: Int, taskPathToClear: String?, e: Throwable?) {
            failedTaskId = taskIdToClear
            record("failed")
        }
    }

    @Before
    fun setUp() {
        MMKV.initialize(app)
        // DownloadTaskManager is created once per JVM; point it at this test's database
        DatabaseManager.init(app)
        // Reflection calls the private constructor and replaces the static "instance", so the
        // manager is built after DatabaseManager.init above and each test starts from its own
        // tables.
        val field = DownloadTaskManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        field.set(null, DownloadTaskManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        DownloadTaskRegistry.initDownloadLib(app, true)
        // The recorder is registered after initDownloadLib, so it sees every event of the tasks
        // started in the test.
        DownloadTaskRegistry.registerDownloadTaskListener(recorder)
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        // Unregistering stops this test's recorder from receiving events from later tests, and
        // pausing stops running tasks before the server they read from shuts down.
        DownloadTaskRegistry.unregisterDownloadTaskListener(recorder)
        BrowserDownloadManager.getInstance().currentDownloadList.forEach { it.pause() }
        server.shutdown()
    }

    /**
     * The main looper is idled before each check so that queued callbacks reach the recorder.
     * After 15 s the test fails with the events seen so far, which shows where the download
     * stopped.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; events $events")
            Thread.sleep(10)
        }
    }

    private fun start(path: String, title: String, headers: Headers = Headers.of()): AbstractDownloadTask {
        val url = server.url(path).toString()
        assertTrue(BrowserDownloader.getInstance().startDownloadTask(app, url, title, "https://page.example/watch", headers))
        // first throws if the task is missing, so startDownloadTask must have added the task to
        // the current list by the time it returns true.
        return BrowserDownloadManager.getInstance().currentDownloadList.first { it.downloadUrl == url }
    }

    /** Rows as a fresh session on the database file reads them. */
    private fun storedRow(id: Long): DownloadTask? {
        // load returns null once a row is deleted, which deleteRemovesTaskRowAndFile relies on.
        val db = DaoMaster.DevOpenHelper(app, "godap_download.db", null).writableDatabase
        return DaoMaster(db).newSession().browserDownloadTaskDao.load(id)
    }

    @Test
    fun plainFileDownloadCompletesWithSameBytesAndEvents() {
        val bytes = Random(1).nextBytes(200_000)
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        val countBefore = BrowserDownloader.getInstance().downloadCount

        val task = start("/files/clip.mp4", "My clip: part 1",
            Headers.of("Content-Type", "video/mp4", "User-Agent", "UA-test", "Content-Length", "200000"))
        waitFor("complete") { events.contains("complete") }

        val file = File(task.getCurrentFilePath())
        // The title becomes the file name, with ":" replaced by "_", so "My clip: part 1" is saved
        // as "My clip_ part 1.mp4" under the video download path.
        assertEquals(DownloadTaskRegistry.getVideoDownloadPath() + "My clip_ part 1.mp4", file.path)
        assertArrayEquals(bytes, file.readBytes())
        // The first three events come in a fixed order, progress appears at least once, and
        // complete is always the last event.
        assertEquals(listOf("created", "waiting", "start"), events.take(3))
        assertTrue(events.contains("progress"))
        assertEquals("complete", events.last())
        assertFalse(offMainThread)
        val request = server.takeRequest()
        assertEquals("UA-test", request.getHeader("User-Agent"))
        assertEquals("https://page.example/watch", request.getHeader("Referer"))
        // Content-Length is dropped from the request even though it was among the headers given.
        assertNull(request.getHeader("Content-Length"))
        val row = storedRow(task.getID())!!
        // A completed row is stored with status 4 and type 1, and with the full 200_000 bytes as
        // its total.
        assertEquals(4, row.download_status)
        assertEquals(1, row.download_type)
        assertEquals(200_000L, row.bytes_total)
        assertFalse(BrowserDownloadManager.getInstance().currentDownloadList.contains(task))
        // A finished task leaves the current list, and the download count goes up by exactly one.
        assertEquals(countBefore + 1, BrowserDownloader.getInstance().downloadCount)
    }

    /** Serves the bytes slowly from the start, and the rest at once for a Range request. */
    private fun serveWithRange(bytes: ByteArray) {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val range = request.getHeader("Range")
                if (range == null) {
                    // At 16_384 bytes per 50 ms the full body takes close to a second, which
                    // leaves time to pause partway.
                    return MockResponse().setBody(Buffer().write(bytes)).throttleBody(16_384, 50, TimeUnit.MILLISECONDS)
                }
                // The request must send "bytes=N-", so for N = 32768 the reply is "bytes
                // 32768-299999/300000" with the last 267_232 bytes.
                val from = range.removePrefix("bytes=").removeSuffix("-").toInt()
                return MockResponse().setResponseCode(206)
                    .setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                    .setBody(Buffer().write(bytes.copyOfRange(from, bytes.size)))
            }
        }
    }

    @Test
    fun pausedDownloadResumesWithRangeToSameBytes() {
        val bytes = Random(2).nextBytes(300_000)
        serveWithRange(bytes)

        val task = start("/big.mp4", "big")
        // Waiting past 32_000 bytes makes sure that part of the file was written before the pause.
        waitFor("some bytes") { task.browserDownloadTaskModel.bytes_transferred > 32_000 }
        task.pause()
        waitFor("paused") { events.contains("paused") }
        // The task holds status 2 while paused, which matches the status that restored tasks get
        // in the restart test below.
        assertEquals(2, task.browserDownloadTaskModel.download_status)
        val partial = File(task.getCurrentFilePath()).length()
        assertTrue(partial in 1 until bytes.size)

        task.start()
        waitFor("complete") { events.contains("complete") }
        assertArrayEquals(bytes, File(task.getCurrentFilePath()).readBytes())
        // The first recorded request is the original full GET, and the resumed one asks for a
        // Range that starts at the length already on disk.
        server.takeRequest()
        assertEquals("bytes=$partial-", server.takeRequest().getHeader("Range"))
    }

    @Test
    fun runningTaskPausedOrDeletedIsReportedOnce() {
        val bytes = Random(4).nextBytes(300_000)
        serveWithRange(bytes)
        val task = start("/quick.mp4", "quick")
        waitFor("some bytes") { task.browserDownloadTaskModel.bytes_transferred > 16_000 }
        events.clear()
        task.pause()
        task.start()
        waitFor("complete") { events.contains("complete") }
        // Progress counts depend on timing and are ignored, but a pause followed at once by start
        // must report each step exactly once, in this order.
        assertEquals(listOf("paused", "waiting", "start", "complete"), events.filter { it != "progress" })
        assertArrayEquals(bytes, File(task.getCurrentFilePath()).readBytes())

        val deleted = start("/deleted.mp4", "deleted")
        waitFor("some bytes") { deleted.browserDownloadTaskModel.bytes_transferred > 16_000 }
        events.clear()
        BrowserDownloadManager.getInstance().deleteDownloadTask(deleted)
        waitFor("deleted") { events.contains("deleted") }
        // After the deleted event, a 300 ms wait and a looper idle let any late event from the
        // stopped transfer arrive, and any such event would fail the next check.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("deleted"), events.filter { it != "progress" })
        assertFalse(File(deleted.getCurrentFilePath()).exists())
    }

    @Test
    fun hlsMasterPlaylistDownloadsBestVariantAndJoinsSegments() {
        val segments = List(3) { Random(10 + it).nextBytes(5_000 + it) }
        val requested = CopyOnWriteArrayList<String>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requested.add(request.path)
                return when (request.path) {
                    "/live/master.m3u8" -> MockResponse().setBody(
                        "#EXTM3U\n#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=9000000,BANDWIDTH=200000\nlow/index.m3u8\n" +
                            "#EXT-X-STREAM-INF:BANDWIDTH=800000\nhigh/index.m3u8\n")
                    "/live/high/index.m3u8" -> MockResponse().setBody(
                        "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4.0,\nseg0.ts\n#EXTINF:4.0,\nseg1.ts\n" +
                            "#EXTINF:2.5,\n/live/high/seg2.ts\n#EXT-X-ENDLIST\n")
                    "/live/high/seg0.ts" -> MockResponse().setBody(Buffer().write(segments[0]))
                    "/live/high/seg1.ts" -> MockResponse().setBody(Buffer().write(segments[1]))
                    "/live/high/seg2.ts" -> MockResponse().setBody(Buffer().write(segments[2]))
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }

        val task = start("/live/master.m3u8", "stream")
        waitFor("complete") { events.contains("complete") }

        assertTrue(task is HLSDownloadTask)
        assertEquals(3, task.totalSegmentCount)
        assertEquals(3, task.completedSegmentCount)
        // The segments of 5_000, 5_001 and 5_002 bytes are joined in playlist order into the final
        // stream.mp4.
        assertArrayEquals(segments[0] + segments[1] + segments[2], File(task.getCurrentFilePath()).readBytes())
        assertTrue(task.getCurrentFilePath().endsWith("stream.mp4"))
        assertFalse(requested.contains("/live/low/index.m3u8"))
        val row = storedRow(task.getID())!!
        assertEquals(4, row.download_status)
        // total_time is the sum of the EXTINF durations, 4.0 + 4.0 + 2.5 = 10.5 s, stored in
        // milliseconds as 10_500.
        assertEquals(10_500L, row.total_time)
        // On completion the per-segment records and the side file ending in ".segments" are
        // removed.
        assertFalse(DownloadTaskManager.getInstance().hasDownloadTaskSegments(task.getID()))
        assertFalse(File(task.getCurrentFilePath() + ".segments").exists())
    }

    @Test
    fun failedStatusEndsFailedAndRestartKeepsFetchedSegments() {
        server.enqueue(MockResponse().setResponseCode(404))
        val plain = start("/gone.mp4", "gone")
        waitFor("failed") { events.contains("failed") }
        // An HTTP 404 ends the task with status 5, both in memory and in the stored row, and the
        // failure callback reports this task's id.
        assertEquals(5, plain.browserDownloadTaskModel.download_status)
        assertEquals(plain.getID().toInt(), failedTaskId)
        assertEquals(5, storedRow(plain.getID())!!.download_status)
        events.clear()

        var segmentBroken = true
        val requested = CopyOnWriteArrayList<String>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requested.add(request.path)
                return when (request.path) {
                    "/hls/index.m3u8" -> MockResponse().setBody("#EXTM3U\n#EXTINF:1,\na.ts\n#EXTINF:1,\nb.ts\n")
                    "/hls/a.ts" -> MockResponse().setBody("AAAA")
                    "/hls/b.ts" -> if (segmentBroken) MockResponse().setResponseCode(500) else MockResponse().setBody("BB")
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
        val hls = start("/hls/index.m3u8", "hls")
        waitFor("failed") { events.contains("failed") }
        assertEquals(5, hls.browserDownloadTaskModel.download_status)
        // Segment a was fetched before b failed, so one segment counts as completed.
        assertEquals(1, hls.completedSegmentCount)

        // The dispatcher reads this flag on every request, so from here on b.ts succeeds.
        segmentBroken = false
        requested.clear()
        hls.start()
        waitFor("complete") { events.contains("complete") }
        assertEquals("AAAABB", File(hls.getCurrentFilePath()).readText())
        // The restart requests only the missing segment: neither the playlist nor a.ts is fetched
        // again, and the output joins "AAAA" with "BB".
        assertEquals(listOf("/hls/b.ts"), requested)
    }

    @Test
    fun deleteRemovesTaskRowAndFile() {
        server.enqueue(MockResponse().setBody("done"))
        val task = start("/a.mp4", "a")
        waitFor("complete") { events.contains("complete") }
        val file = File(task.getCurrentFilePath())
        assertTrue(file.exists())

        BrowserDownloadManager.getInstance().deleteDownloadTask(task)
        waitFor("deleted") { events.contains("deleted") }
        assertFalse(file.exists())
        assertNull(storedRow(task.getID()))
        // After deletion the task's file is removed, storedRow returns null and the completed list
        // has no task with its id.
        assertTrue(BrowserDownloadManager.getInstance().getCompletedDownloadTaskList(1).none { it.getID() == task.getID() })
    }

    @Test
    fun completedListFollowsTheAskedOrder() {
        val tasks = DownloadTaskManager.getInstance()
        // a video without a name comes first in the table
        tasks.addToCompleteDownloadTask(11, "/d/x", null, "video/mp4", Date(1_000), 1)
        tasks.addToCompleteDownloadTask(12, "/d/song.mp3", "song.mp3", "audio/mpeg", Date(5_000), 1)
        tasks.addToCompleteDownloadTask(13, "/d/b.mp4", "b.mp4", "video/mp4", Date(3_000), 1)
        tasks.addToCompleteDownloadTask(14, "/d/pic.jpg", "pic.jpg", "image/jpeg", Date(4_000), 1)
        tasks.addToCompleteDownloadTask(15, "/d/a.mp4", "a.mp4", "video/mp4", Date(2_000), 1)

        val manager = BrowserDownloadManager.getInstance()
        // Order 1 lists newest date first (5_000, 4_000, 3_000, 2_000, 1_000), and order 2 lists
        // oldest first. All media types and the unnamed row are included in both.
        assertEquals(listOf(12L, 14L, 13L, 15L, 11L), manager.getCompletedDownloadTaskList(1).map { it.getID() })
        assertEquals(listOf(11L, 15L, 13L, 14L, 12L), manager.getCompletedDownloadTaskList(2).map { it.getID() })
    }

    @Test
    fun unfinishedTasksComeBackPausedWhenTheLibraryStartsAgain() {
        val row = DownloadTask(null, server.url("/x.mp4").toString(), "", "", "/d/x.mp4", "x.mp4", "video/mp4",
            1, 1, Date(), 10, 5, 0, "")
        // The row is written straight to the database as an unfinished task, and the library is
        // then started again to restore it.
        DownloadTaskManager.getInstance().addTask(row)
        var bound = false

        DownloadTaskRegistry.initDownloadLib(app, true)
        // Restored tasks appear only after the service binds, so the test waits for onBindSuccess
        // before reading the current list.
        BrowserDownloadManager.getInstance().setOnServiceBindFinishListener(object : BrowserDownloadManager.DownloadListener {
            override fun onBindSuccess() {
                bound = true
            }

            override fun onBindFailed() {}
        })
        waitFor("bind") { bound }

        val task = BrowserDownloadManager.getInstance().currentDownloadList.single()
        assertEquals(row.id, task.getID())
        // The unfinished task returns paused with status 2, both in memory and in the stored row,
        // and it does not resume by itself.
        assertEquals(2, task.browserDownloadTaskModel.download_status)
        assertEquals(2, storedRow(row.id)!!.download_status)
    }

    @Test
    fun writeControlSlowsDownloadsUntilCleared() {
        val bytes = Random(3).nextBytes(48_000)
        server.enqueue(MockResponse().setBody(Buffer().write(bytes)))
        // The limit stays global to the downloader until cleared, so the finally block removes it
        // even when the download fails, which keeps later tests unaffected.
        FileDownloader.getImpl().setWriteControl(32_000)
        val began = System.currentTimeMillis()
        try {
            val task = start("/slow.mp4", "slow")
            waitFor("complete") { events.contains("complete") }
            assertArrayEquals(bytes, File(task.getCurrentFilePath()).readBytes())
        } finally {
            FileDownloader.getImpl().clearWriteControl()
        }
        // The 48_000-byte download must take at least 900 ms under the 32_000 write control, which
        // shows that the limit slowed it.
        assertTrue(System.currentTimeMillis() - began >= 900)
    }

    @Test
    fun headerLookupSendsHeadAndReportsHeadersOrFailure() {
        server.enqueue(MockResponse().setHeader("Content-Type", "video/mp4").setHeader("Content-Length", "1234"))
        server.enqueue(MockResponse().setResponseCode(404))
        val results = CopyOnWriteArrayList<String>()
        val done = CountDownLatch(2)
        val callback = object : DownloadUtils.HeaderInfoCallback {
            override fun onResponse(call: Call, headers: Headers?) {
                results.add("ok " + headers?.get("Content-Length"))
                done.countDown()
            }

            override fun onFailure(call: Call, e: IOException) {
                results.add("failed")
                done.countDown()
            }
        }

        DownloadUtils.requestUrlHeaderInfo(server.url("/v.mp4").toString(), Headers.of("Referer", "https://page.example/"), callback)
        // takeRequest blocks until the first HEAD reaches the server, so the queued 200 goes to
        // /v.mp4 before the second call takes the 404.
        val head = server.takeRequest()
        assertEquals("HEAD", head.method)
        assertEquals("https://page.example/", head.getHeader("Referer"))
        DownloadUtils.requestUrlHeaderInfo(server.url("/missing.mp4").toString(), Headers.of(), callback)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        // The callbacks may arrive in either order, so the test compares a set: headers reach
        // onResponse, while the 404 arrives through onFailure.
        assertEquals(setOf("ok 1234", "failed"), results.toSet())
    }
}
