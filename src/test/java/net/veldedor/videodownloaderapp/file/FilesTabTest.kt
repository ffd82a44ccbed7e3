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
import me.vd.lib.audio.player.AudioPlayerFacade
import me.vd.lib.audio.player.service.music.MusicQueue
import me.vd.lib.audio.player.ui.AudioActivity
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.util.PermissionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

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
                cursor.addRow(projection.map { col ->
                    when (col) {
                        MediaStore.MediaColumns.DATA -> f.first.path
                        MediaStore.MediaColumns.DISPLAY_NAME -> f.first.name
                        MediaStore.MediaColumns.DATE_ADDED -> f.second
                        MediaStore.MediaColumns.SIZE -> f.first.length()
                        "_id" -> (i + 1).toString()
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

        companion object { val files = ArrayList<Triple<File, Long, String>>() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        val data = File(app.cacheDir, "api")
        File("stubs/data").copyRecursively(data, overwrite = true)
        server = ApiServer(data)
        MmkvManager.getInstance().put("KEY_HOST", server.baseUrl())
        shadowOf(app).grantPermissions(*PermissionUtil.getPermissions())
        val dir = File(app.getExternalFilesDir(null), "media").apply { mkdirs() }
        fun media(name: String, date: Long, type: String) =
            FakeMediaProvider.files.add(Triple(File(dir, name).apply { writeBytes(ByteArray(100)) }, date, type))
        FakeMediaProvider.files.clear()
        media("old.mp4", 1_600_000_000, "video")
        media("new.mp4", 1_700_000_000, "video")
        media("pic.jpg", 1_650_000_000, "images")
        media("a.mp3", 1_640_000_000, "audio")
        media("b.mp3", 1_660_000_000, "audio")
        // the media library is a process-wide singleton: start each test from an unloaded one
        FileManager.getInstance().apply {
            loadFinished.fill(false); videoList.clear(); pictureList.clear(); audioList.clear()
            allMediaList.clear(); selectedPaths.clear()
        }
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    }

    @After
    fun tearDown() = server.stop()

    private fun idle() {
        for (i in 0 until 20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun openFilesTab(): Pair<MainActivity, FileListFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        main.findViewById<View>(R.id.vgFile).performClick()
        idle()
        val files = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_FILE") as FileListFragment
        return main to files
    }

    private fun page(files: FileListFragment, index: Int): RecyclerView {
        val pager = files.requireView().findViewById<ViewPager>(R.id.viewPager)
        pager.currentItem = index
        idle()
        val list = files.childFragmentManager.fragments.map { it as net.veldedor.videodownloaderapp.file.fragment.BaseFileFragment }.first { pageType(it) == index }.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return list
    }

    private fun pageType(f: Any): Int {
        val m = f.javaClass.superclass.getDeclaredMethod("getFileType").apply { isAccessible = true }
        return m.invoke(f) as Int
    }

    @Test
    fun pagesListDeviceMediaNewestFirst() {
        val (_, files) = openFilesTab()
        val fm = FileManager.getInstance()
        assertEquals(listOf("new.mp4", "b.mp3", "pic.jpg", "a.mp3", "old.mp4"), fm.allMediaList.map { it.mediaName })
        assertEquals(5, page(files, 0).adapter!!.itemCount)
        assertEquals(listOf("new.mp4", "old.mp4"), fm.videoList.map { it.mediaName })
        assertEquals(2, page(files, 1).adapter!!.itemCount)
        assertEquals(1, page(files, 2).adapter!!.itemCount)
        assertEquals(2, page(files, 3).adapter!!.itemCount)
    }

    @Test
    fun editModeFirstSelectAllTapSelectsThenDeleteWithConfirm() {
        val (_, files) = openFilesTab()
        page(files, 1)
        val root = files.requireView()
        root.findViewById<View>(R.id.iv_edit_file).performClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.ll_file_title_bar_select).visibility)
        root.findViewById<View>(R.id.ll_select_all).performClick()
        assertEquals(2, FileManager.getInstance().selectedPaths.size)
        root.findViewById<View>(R.id.ll_select_all).performClick()
        assertEquals(0, FileManager.getInstance().selectedPaths.size)
        root.findViewById<View>(R.id.ll_select_all).performClick()

        root.findViewById<View>(R.id.ll_delete).performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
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
        root.findViewById<View>(R.id.ll_share).performClick()
        val chooser = shadowOf(main).nextStartedActivity
        val several = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.action)
        assertEquals(2, several.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun rowMenuRenamesTheFile() {
        val (_, files) = openFilesTab()
        val list = page(files, 2)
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
}
