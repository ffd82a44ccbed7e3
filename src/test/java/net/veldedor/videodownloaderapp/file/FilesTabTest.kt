/*
 * Tests the Files tab of the main screen over media reported by a test content provider registered
 * under MediaStore's authority, and over real downloads from a local MockWebServer. Setup starts
 * ApiServer on a copy of the stubs and grants permissions. It also writes five 100-byte files with
 * fixed dates, empties the FileManager singleton and registers the provider. Helpers open the tab,
 * switch the pager to a page and lay out its RecyclerView large enough to bind every row, then
 * find rows by adapter position. Download tests call freshDownloads before opening the tab, so
 * that the download library works against this test's database.
 */
package net.veldedor.videodownloaderapp.file

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import apiserver.ApiServer
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.download.DownloadTask
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.database.DownloadTaskManager
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.audio.player.AudioPlayerFacade
import me.vd.lib.audio.player.service.music.MusicQueue
import me.vd.lib.audio.player.ui.AudioActivity
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.holder.FileListAdapter
import net.veldedor.videodownloaderapp.waitFor
import net.veldedor.videodownloaderapp.util.PermissionUtil
import okhttp3.Headers
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetAddress
import java.util.Date
import java.util.concurrent.TimeUnit

/** Files tab of the main screen over device media a stand-in MediaStore provider reports. */
@RunWith(RobolectricTestRunner::class)
class FilesTabTest {

    /** MediaStore stand-in: one row per file the test wrote, by the type in the uri. */
    class FakeMediaProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val cursor = MatrixCursor(projection)
            if (projection == null || uri.pathSegments.contains("thumbnails")) return cursor
            val type = uri.pathSegments.getOrNull(1)
            for ((i, f) in files.withIndex()) {
                if (f.third != type) continue
                // Each requested column is filled from the file (path, name, date, length);
                // duration and size are fixed values, and any other column gets "x".
                cursor.addRow(projection.map { col ->
                    when (col) {
                        MediaStore.MediaColumns.DATA -> f.first.path
                        MediaStore.MediaColumns.DISPLAY_NAME -> f.first.name
                        MediaStore.MediaColumns.DATE_ADDED -> f.second
                        MediaStore.MediaColumns.SIZE -> f.first.length()
                        // far from the download task ids, which a row's lookup matches by the same id text
                        "_id" -> (i + 1001).toString()
                        MediaStore.MediaColumns.DURATION -> 5000L
                        MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT -> 100
                        else -> "x"
                    }
                }.toTypedArray())
            }
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

        /**
         * Each entry holds a file, its date added in seconds and its type segment; the list is in
         * the companion so the provider instance Robolectric creates sees what setUp wrote.
         */
        companion object { val files = ArrayList<Triple<File, Long, String>>() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        val data = File(app.cacheDir, "api")
        File("stubs/data").copyRecursively(data, overwrite = true)
        server = ApiServer(data)
        // Stores the local server's base URL under the host key.
        MmkvManager.getInstance().put("KEY_HOST", server.baseUrl())
        shadowOf(app).grantPermissions(*PermissionUtil.getPermissions())
        val dir = File(app.getExternalFilesDir(null), "media").apply { mkdirs() }
        // Writes a 100-byte file and records it. The dates give the newest-first order new.mp4
        // (1.70e9), b.mp3 (1.66e9), pic.jpg (1.65e9), a.mp3 (1.64e9), old.mp4 (1.60e9).
        fun media(name: String, date: Long, type: String) =
            FakeMediaProvider.files.add(Triple(File(dir, name).apply { writeBytes(ByteArray(100)) }, date, type))
        // Cleared before refilling because the list is static and would otherwise keep the
        // previous test's files.
        FakeMediaProvider.files.clear()
        media("old.mp4", 1_600_000_000, "video")
        media("new.mp4", 1_700_000_000, "video")
        media("pic.jpg", 1_650_000_000, "images")
        media("a.mp3", 1_640_000_000, "audio")
        media("b.mp3", 1_660_000_000, "audio")
        // the media library is a process-wide singleton: start each test from an unloaded one
        FileManager.getInstance().apply {
            loadFinished.fill(false); videoList.clear(); pictureList.clear(); audioList.clear()
            allMediaList.clear(); downloadingList.clear(); selectedPaths.clear()
        }
        // Queries read the companion list at call time, so registering after it is filled is
        // enough.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() {
        // Deletes every task still in the download manager so no download keeps running after the
        // test; files is null when a test started no file server.
        BrowserDownloadManager.getInstance().currentDownloadList.forEach { BrowserDownloadManager.getInstance().deleteDownloadTask(it) }
        files?.shutdown()
        server.stop()
    }

    /** Serves 200 KB on 127.0.0.1, continuing a Range; /broken.mp4 answers 404 the first time. */
    private var files: MockWebServer? = null
    /**
     * 200 000 bytes where byte i is i cut to a byte, so a finished download can be checked by its
     * length against the full body.
     */
    private val body = ByteArray(200_000) { it.toByte() }

    private fun fileServer() = MockWebServer().apply {
        var broken = true
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // /broken.mp4 fails once with 404 and is served normally afterwards, which lets a
                // restart succeed.
                if (request.path == "/broken.mp4" && broken) return MockResponse().setResponseCode(404).also { broken = false }
                // A Range of "bytes=N-" resumes at N. For example, bytes=50000- answers 206 with
                // the last 150 000 bytes, and no header answers 200 with all of them.
                val from = request.getHeader("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                val response = MockResponse().setResponseCode(if (from > 0) 206 else 200).setBody(Buffer().write(body.copyOfRange(from, body.size)))
                // the first request of a download is slow enough to be paused or closed; a resumed one still takes a moment
                return if (request.path == "/broken.mp4") response else response.throttleBody(if (from > 0) 16_384 else 4_096, 100, TimeUnit.MILLISECONDS)
            }
        }
        // Binds to the loopback address on any free port.
        start(InetAddress.getByName("127.0.0.1"), 0)
        // Kept so teardown can shut the server down.
        files = this
    }

    /** The download library over this test's database (its table manager is made once per JVM) and its tasks. */
    private fun freshDownloads() {
        // The private static singleton is swapped by reflection before bind. Bind and the idle
        // that follows then run against the new instance before FileManager lists the download
        // media.
        DownloadTaskManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
            .set(null, DownloadTaskManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        BrowserDownloadManager.getInstance().bind()
        idle()
        FileManager.getInstance().listDownloadMedia()
    }

    private fun startDownload(name: String): AbstractDownloadTask {
        val url = files!!.url("/$name").toString()
        // The downloader must accept the task; it is then found in the manager's current list by
        // its URL.
        assertTrue(BrowserDownloader.getInstance().startDownloadTask(app, url, name, "https://page.example/", Headers.of()))
        return BrowserDownloadManager.getInstance().currentDownloadList.first { it.downloadUrl == url }
    }

    /** The All page's row of a download task, bound afresh. */
    private fun rowOf(files: FileListFragment, task: AbstractDownloadTask): View {
        val list = page(files, 0)
        // The All page marks a download row by a mediaId holding the task id as text, which is why
        // the provider's own ids start at 1001.
        val pos = (list.adapter as FileListAdapter).listData.indexOfFirst { it.mediaId == task.getID().toString() }
        // Picks the child view bound to that position; first throws if the row is not laid out.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { list.getChildAdapterPosition(it) == pos }
    }

    /**
     * The resource id the control icon's drawable was created from, compared with the mipmap ids
     * in the tests.
     */
    private fun icon(row: View) = shadowOf(row.findViewById<ImageView>(R.id.ivMenuDownloadControl).drawable).createdFromResId

    private fun idle() {
        // Twenty rounds of idling with 20 ms of real sleep, about 400 ms in total, give background
        // work time to post results and the looper time to run them.
        for (i in 0 until 20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun openFilesTab(): Pair<MainActivity, FileListFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        // Tapping the file tab shows the file fragment under TAG_MAIN_FILE.
        main.findViewById<View>(R.id.vgFile).performClick()
        idle()
        val files = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_FILE") as FileListFragment
        return main to files
    }

    private fun page(files: FileListFragment, index: Int): RecyclerView {
        val pager = files.requireView().findViewById<ViewPager>(R.id.viewPager)
        // Switching the page and then idling lets the pager create that page's fragment.
        pager.currentItem = index
        idle()
        // Finds the child page whose file type equals the index. The counts in the tests show the
        // order: 0 all, 1 video, 2 images, 3 audio.
        val list = files.childFragmentManager.fragments.map { it as net.veldedor.videodownloaderapp.file.fragment.BaseFileFragment }.first { pageType(it) == index }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // An exact 1080 by 4000 layout makes the RecyclerView bind every row, since rows are
        // looked up among its child views.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    private fun pageType(f: Any): Int {
        // getFileType is declared on the page fragment's superclass and is not public, so it is
        // called by reflection.
        val m = f.javaClass.superclass.getDeclaredMethod("getFileType").apply { isAccessible = true }
        return m.invoke(f) as Int
    }

    @Test
    fun pagesListDeviceMediaNewestFirst() {
        val (_, files) = openFilesTab()
        val fm = FileManager.getInstance()
        // The All list merges every type and sorts by date added, newest first.
        assertEquals(listOf("new.mp4", "b.mp3", "pic.jpg", "a.mp3", "old.mp4"), fm.allMediaList.map { it.mediaName })
        assertEquals(5, page(files, 0).adapter!!.itemCount)
        assertEquals(listOf("new.mp4", "old.mp4"), fm.videoList.map { it.mediaName })
        assertEquals(2, page(files, 1).adapter!!.itemCount)
        assertEquals(1, page(files, 2).adapter!!.itemCount)
        assertEquals(2, page(files, 3).adapter!!.itemCount)
    }

    @Test
    fun recreatedMainScreenKeepsTheFilesTabsEditModeAndShownPages() {
        val screen = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup()
        screen.get().findViewById<View>(R.id.vgFile).performClick()
        idle()
        screen.recreate()
        screen.get().findViewById<View>(R.id.vgFile).performClick()
        idle()
        val files = screen.get().supportFragmentManager.findFragmentByTag("TAG_MAIN_FILE") as FileListFragment
        page(files, 1)
        files.requireView().findViewById<View>(R.id.iv_edit_file).performClick()
        // Edit mode collapses the bottom tab layout to a height of 1 pixel.
        assertEquals(1, screen.get().findViewById<View>(R.id.homeTabLayout).layoutParams.height)
        files.requireView().findViewById<View>(R.id.ll_select_all).performClick()
        // After recreation, select-all on the video page still picks both videos.
        assertEquals(2, FileManager.getInstance().selectedPaths.size)
    }

    @Test
    fun selectionChangedWhileTheFilesViewIsGoneDoesNotReachItAndLaterOnesDo() {
        val (main, files) = openFilesTab()
        // While the fragment is detached its view is gone, so the selection of both videos made
        // now must not reach it.
        main.supportFragmentManager.beginTransaction().detach(files).commitNow()
        FileManager.getInstance().selectMedia(FileManager.getInstance().videoList)
        main.supportFragmentManager.beginTransaction().attach(files).commitNow()
        idle()
        // The later empty selection call keeps the two selected paths and brings the view up to
        // date, so it shows a count of 2.
        FileManager.getInstance().selectMedia(emptyList())
        assertEquals(main.getString(R.string.txt_selected_items).format(2),
            files.requireView().findViewById<android.widget.TextView>(R.id.tv_selected).text.toString())
    }

    @Test
    fun editModeFirstSelectAllTapSelectsThenDeleteWithConfirm() {
        val (_, files) = openFilesTab()
        page(files, 1)
        val root = files.requireView()
        root.findViewById<View>(R.id.iv_edit_file).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ll_file_title_bar_select).visibility)
        // Select-all toggles: the first tap selects both videos, the second clears them, and the
        // third selects them again before the delete.
        root.findViewById<View>(R.id.ll_select_all).performClick()
        assertEquals(2, FileManager.getInstance().selectedPaths.size)
        root.findViewById<View>(R.id.ll_select_all).performClick()
        assertEquals(0, FileManager.getInstance().selectedPaths.size)
        root.findViewById<View>(R.id.ll_select_all).performClick()

        root.findViewById<View>(R.id.ll_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // Confirming deletes the files on disk, empties the video list and leaves edit mode.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(FakeMediaProvider.files.filter { it.third == "video" }.none { it.first.exists() })
        assertEquals(emptyList<Any>(), FileManager.getInstance().videoList)
        assertEquals(View.GONE, root.findViewById<View>(R.id.ll_file_title_bar_select).visibility)
    }

    @Test
    fun tappingAnAudioRowQueuesTheAudiosAndOpensThePlayerAtThatIndex() {
        val (main, files) = openFilesTab()
        val list = page(files, 3)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { list.getChildAdapterPosition(it) == 1 }
        row.findViewById<View>(R.id.fileContentView).performClick()
        assertEquals(2, MusicQueue.size())
        val next = shadowOf(main).nextStartedActivity
        assertEquals(AudioActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra(AudioPlayerFacade.KEY_INDEX, -1))
    }

    @Test
    fun shareOneThroughTheFileProviderOrSeveralAtOnce() {
        val (main, files) = openFilesTab()
        val root = files.requireView()
        page(files, 2)
        root.findViewById<View>(R.id.iv_edit_file).performClick()
        root.findViewById<View>(R.id.ll_select_all).performClick()
        // One selected image is shared with ACTION_SEND and a FileProvider content uri.
        root.findViewById<View>(R.id.ll_share).performClick()
        val one = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, one.action)
        assertEquals("image/*", one.type)
        val uri = one.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("net.veldedor.videodownloaderapp.fileProvider", uri.authority)
        assertTrue(uri.path!!.endsWith("/pic.jpg"))

        root.findViewById<View>(R.id.iv_close).performClick()
        page(files, 3)
        root.findViewById<View>(R.id.iv_edit_file).performClick()
        root.findViewById<View>(R.id.ll_select_all).performClick()
        // Two selected audios go through a chooser that wraps ACTION_SEND_MULTIPLE with two
        // streams.
        root.findViewById<View>(R.id.ll_share).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val several = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.action)
        assertEquals(2, several.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)

        // a file gone from disk: nothing is shared and the toast names it
        root.findViewById<View>(R.id.iv_close).performClick()
        page(files, 2)
        root.findViewById<View>(R.id.iv_edit_file).performClick()
        root.findViewById<View>(R.id.ll_select_all).performClick()
        // The file is deleted after it is selected, so the share finds its path missing.
        File(app.getExternalFilesDir(null), "media/pic.jpg").delete()
        root.findViewById<View>(R.id.ll_share).performClick()
        assertEquals("pic.jpg does not exist", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun rowMenuRenamesTheFile() {
        val (_, files) = openFilesTab()
        val list = page(files, 2)
        // The first row's popup leads to the rename dialog; after confirming, the file is renamed
        // on disk and the picture list entry holds the new path.
        list.getChildAt(0).findViewById<View>(R.id.ivMenuMore).performClick()
        val popup = shadowOf(app).latestPopupWindow
        popup.contentView.findViewById<View>(R.id.vgFileRename).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<android.widget.EditText>(R.id.etContent)!!.setText("renamed.jpg")
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val old = FakeMediaProvider.files.first { it.third == "images" }.first
        assertTrue(!old.exists() && File(old.parentFile, "renamed.jpg").exists())
        assertEquals(File(old.parentFile, "renamed.jpg").path, FileManager.getInstance().pictureList[0].mediaLocalPath)
    }

    @Test
    fun downloadRowsShowTheirStatusIconsAndRefuseSelection() {
        freshDownloads()
        // Adds one task for each of the statuses 0, 1, 2, 3 and 5 next to the five media files;
        // the controls map below ties each status to the icon its row must show.
        for (status in listOf(0, 1, 2, 3, 5)) {
            val row = DownloadTask(null, "http://127.0.0.1/t$status.mp4", "", "", File(app.cacheDir, "t$status.mp4").path,
                "t$status.mp4", "video/mp4", status, 1, Date(), 100, 10, 0, "")
            DownloadTaskManager.getInstance().addTask(row)
            BrowserDownloadManager.getInstance().addTask(AbstractDownloadTask.create(row))
        }
        val (_, files) = openFilesTab()
        var list = page(files, 0)
        val items = (list.adapter as FileListAdapter).listData
        // Five media rows plus five task rows.
        assertEquals(10, items.size)
        val controls = mapOf(0 to R.mipmap.icon_menu_stop, 1 to R.mipmap.icon_menu_stop, 2 to R.mipmap.icon_menu_download,
            3 to R.mipmap.icon_menu_download, 5 to R.mipmap.icon_menu_restart)
        for (i in items.indices) {
            val row = (0 until list.childCount).map { list.getChildAt(it) }.first { list.getChildAdapterPosition(it) == i }
            val status = DownloadTaskLookup.getDownloadStatus(items[i])!!
            // Rows whose status is a key of controls show the control and close buttons and hide
            // the more menu; every other row shows the reverse.
            val running = status in controls
            assertEquals("row $i status $status", listOf(running, running, !running),
                listOf(R.id.ivMenuDownloadControl, R.id.ivMenuClose, R.id.ivMenuMore).map { row.findViewById<View>(it).visibility == View.VISIBLE })
            if (running) assertEquals(controls[status], icon(row))
        }

        val root = files.requireView()
        root.findViewById<View>(R.id.iv_edit_file).performClick()
        list = page(files, 0)
        // The single row with status 1 is tapped and checked in edit mode; both taps give the
        // can't-operate toast and select nothing.
        val downloading = (0 until list.childCount).map { list.getChildAt(it) }.filter { DownloadTaskLookup.getDownloadStatus(items[list.getChildAdapterPosition(it)]) == 1 }.single()
        downloading.findViewById<View>(R.id.fileContentView).performClick()
        assertEquals(app.getString(R.string.can_not_oprate_file), ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()
        downloading.findViewById<View>(R.id.iv_checkbox).performClick()
        assertEquals(app.getString(R.string.can_not_oprate_file), ShadowToast.getTextOfLatestToast())
        assertEquals(emptySet<String>(), FileManager.getInstance().selectedPaths)
        root.findViewById<View>(R.id.ll_select_all).performClick()
        // a failed task (5) is not running, so select-all takes it with the media files
        assertEquals(FakeMediaProvider.files.map { it.first.path }.toSet() + File(app.cacheDir, "t5.mp4").path,
            FileManager.getInstance().selectedPaths)
    }

    @Test
    fun rowIconsPauseResumeAndRestartDownloads() {
        freshDownloads()
        fileServer()
        val (_, files) = openFilesTab()
        val task = startDownload("slow.mp4")
        val model = task.browserDownloadTaskModel
        // Waits until the task has status 1 and has written bytes, so the pause lands partway
        // through the download.
        assertTrue(waitFor { model.download_status == 1 && model.bytes_transferred > 0 })
        val row = rowOf(files, task)
        assertEquals(R.mipmap.icon_menu_stop, icon(row))
        row.findViewById<View>(R.id.ivMenuDownloadControl).performClick()
        assertTrue(waitFor { model.download_status == 2 })
        assertEquals(R.mipmap.icon_menu_download, icon(rowOf(files, task)))
        // The paused file is partial: at least one byte and fewer than the 200 000 bytes of the
        // body.
        assertTrue(File(task.currentFilePath).length() in 1 until body.size)

        rowOf(files, task).findViewById<View>(R.id.ivMenuDownloadControl).performClick()
        // Resuming sets the status to 0 or 1 at once and shows the stop icon before the download
        // finishes.
        assertTrue(model.download_status in 0..1)
        assertEquals(R.mipmap.icon_menu_stop, icon(rowOf(files, task)))
        assertTrue(waitFor { FileManager.getInstance().downloadingList.none { it.mediaId == task.getID().toString() } })
        // Once done, the task leaves downloadingList with status 4 and the file holds all 200 000
        // bytes.
        assertEquals(4, model.download_status)
        assertEquals(body.size.toLong(), File(task.currentFilePath).length())

        val broken = startDownload("broken.mp4")
        // The first 404 ends the task with status 5 and the restart icon; restarting reaches the
        // now-normal path and completes with the full body.
        assertTrue(waitFor { broken.browserDownloadTaskModel.download_status == 5 })
        assertEquals(R.mipmap.icon_menu_restart, icon(rowOf(files, broken)))
        rowOf(files, broken).findViewById<View>(R.id.ivMenuDownloadControl).performClick()
        assertTrue(waitFor { broken.browserDownloadTaskModel.download_status == 4 })
        assertEquals(body.size.toLong(), File(broken.currentFilePath).length())
    }

    @Test
    fun closingADownloadAsksThenDeletesTheTaskAndItsFile() {
        freshDownloads()
        fileServer()
        val (_, files) = openFilesTab()
        val task = startDownload("cancel.mp4")
        assertTrue(waitFor { File(task.currentFilePath).length() > 0 })
        fun askClose(): androidx.appcompat.app.AlertDialog {
            rowOf(files, task).findViewById<View>(R.id.ivMenuClose).performClick()
            return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        }
        // Answering no keeps the task in the manager.
        askClose().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(BrowserDownloadManager.getInstance().currentDownloadList.contains(task))

        // Answering yes removes the task, deletes its partial file and its unfinished database
        // row, and leaves only the five media rows on the All page.
        askClose().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitFor { FileManager.getInstance().downloadingList.isEmpty() })
        assertFalse(File(task.currentFilePath).exists())
        assertEquals(0, DownloadTaskManager.getInstance().queryAllNotCompleteTasks().size)
        assertEquals(5, page(files, 0).adapter!!.itemCount)
    }

    @Test
    fun moreMenuDeleteAsksThenRemovesTheFile() {
        val (_, files) = openFilesTab()
        val pic = FakeMediaProvider.files.first { it.third == "images" }.first
        fun askDelete(): androidx.appcompat.app.AlertDialog {
            page(files, 2).getChildAt(0).findViewById<View>(R.id.ivMenuMore).performClick()
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.vgFileDelete).performClick()
            return ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        }
        // Cancelling keeps the picture.
        askDelete().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(pic.exists())
        // Confirming deletes the picture, empties the images page and leaves four rows on the All
        // page.
        askDelete().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(pic.exists())
        assertEquals(0, page(files, 2).adapter!!.itemCount)
        assertEquals(4, page(files, 0).adapter!!.itemCount)
    }
}
