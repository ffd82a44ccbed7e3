/*
 * Robolectric tests drive the in-app browser screen through its user paths: each test opens it the
 * way the app does, by asking the service-loaded BrowserLibApi to start it from a plain caller
 * activity. It then acts on the address bar, the WebView shadow, the menu dialog and the download
 * button. A loopback MockWebServer serves header lookups and media bodies. Host callbacks go to a
 * RecordingWebViewCallback that is installed in AppConfig, and setUp installs all of this before
 * any screen is built. Download tests first bind the download library to the test database through
 * initDownloads, then wait with waitUntil or by idling the main looper while background threads
 * finish.
 */
package me.vd.lib.browser.webview

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.tencent.mmkv.MMKV
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.util.CheckUtil
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.browser.widget.DownloadSpeedView
import me.vd.lib.browser.widget.dialog.DownloadGuideDialog
import me.vd.lib.browser.widget.dialog.VideoFormatDialog
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.core.DownloadTaskRegistry
import me.vd.lib.download.database.DatabaseManager
import me.vd.lib.download.database.DownloadTaskManager
import me.vd.lib.service.loader.ServiceLoader
import android.widget.TextView
import net.veldedor.videodownloaderapp.AppDataInitializer
import net.veldedor.videodownloaderapp.home.search.download.FileDownloadListActivity
import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import net.veldedor.videodownloaderapp.widget.CircleProgressView
import net.veldedor.videodownloaderapp.model.db.VDDataBase
import net.veldedor.videodownloaderapp.model.repository.WebBrowserRepository
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import android.content.Context
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebviewActivityTest {

    /**
     * Each test gets a new instance of the class, so the server and the recorded host calls never
     * carry over between tests.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Records the name of each host callback in calls, with some names carrying a URL suffix such
     * as "filter:" or "noVideo:", which the assertions below match.
     */
    private val host = BrowserTestSupport.RecordingWebViewCallback()
    private lateinit var db: VDDataBase

    @Before
    fun setUp() {
        MMKV.initialize(app)
        BrowserTestSupport.resetHost()
        // Only "blocked.test" is listed, and adultSiteOfTheHostIsNotOpened shows that its
        // subdomains are matched too.
        AppConfig.getInstance().localSettingCallback = BrowserTestSupport.Settings(adult = listOf("blocked.test"))
        AppConfig.getInstance().localWebViewCallback = host
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        db = BrowserTestSupport.newAppDatabase(app)
    }

    @After
    fun tearDown() {
        server.shutdown()
        BrowserTestSupport.resetHost()
    }

    /**
     * gotoWebView only starts an intent from the caller, so the intent is read back from the
     * caller's shadow and checked to target WebviewActivity. The screen is then built from that
     * same intent, and the URL arrives exactly as it would at runtime.
     */
    private fun open(url: String): WebviewActivity {
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        ServiceLoader.load(BrowserLibApi::class.java)!!.gotoWebView(caller, url)
        val intent = shadowOf(caller).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(WebviewActivity::class.java, intent).setup().get()
    }

    /**
     * This is null when the WebView was never asked to load anything, which the blocked-site test
     * relies on.
     */
    private fun lastLoaded(activity: WebviewActivity) = shadowOf(activity.mWebView).lastLoadedUrl

    @Test
    fun gotoWebViewOpensTheBrowserWithTheUrlLoaded() {
        val activity = open("https://site.test/page")
        assertEquals("https://site.test/page", lastLoaded(activity))
        assertEquals("https://site.test/page", activity.findViewById<EditText>(R.id.etInputWebsite).text.toString())
        // Opening a page must produce exactly one host call, so any extra callback during startup
        // fails here.
        assertEquals(listOf("create"), host.calls)
    }

    @Test
    fun addressBarOpensAUrlAsItIsAndSearchesAWord() {
        val activity = open("https://site.test/")
        val bar = activity.findViewById<EditText>(R.id.etInputWebsite)

        // Text that is not a URL becomes a search, form-encoded onto CheckUtil.searchUrl: the
        // spaces become "+" and "&" becomes "%26", giving cute+cats+%26+dogs.
        bar.setText("cute cats & dogs")
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals(CheckUtil.searchUrl + "cute+cats+%26+dogs", lastLoaded(activity))

        // A full URL is loaded as typed, with its query string untouched.
        bar.setText("https://other.test/a?b=1")
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("https://other.test/a?b=1", lastLoaded(activity))

        bar.setText("example.test/path")
        bar.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("https://example.test/path", lastLoaded(activity))
    }

    @Test
    fun adultSiteOfTheHostIsNotOpened() {
        // m.blocked.test falls under the listed host, so the start URL is never loaded.
        val activity = open("https://m.blocked.test/x")
        assertNull(lastLoaded(activity))
        val client = shadowOf(activity.mWebView).webViewClient
        // A true result means the client keeps the WebView from loading the URL, so only the
        // blocked host returns true and fine.test returns false.
        assertTrue(client.shouldOverrideUrlLoading(activity.mWebView!!, request("https://blocked.test/y")))
        assertTrue(!client.shouldOverrideUrlLoading(activity.mWebView!!, request("https://fine.test/y")))
    }

    /**
     * Only the URL differs between calls, and the remaining fields describe a user-tapped GET
     * request in the main frame.
     */
    private fun request(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The download library on this test's database, as the app starts it. */
    private fun initDownloads() {
        DatabaseManager.init(app)
        // The manager singleton is swapped by reflection for a new instance built after
        // DatabaseManager.init, so it uses this test's database instead of one made by an earlier
        // test in the same JVM.
        val field = DownloadTaskManager::class.java.getDeclaredField("instance").apply { isAccessible = true }
        field.set(null, DownloadTaskManager::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
        DownloadTaskRegistry.initDownloadLib(app, true)
    }

    @Test
    fun offeredVideoGoesThroughTheDownloadDialogToTheDownloader() {
        initDownloads()
        // The counting byte pattern fills all 2048 bytes, and the HEAD reply sends only the
        // headers, with the same length.
        val body = ByteArray(2048) { it.toByte() }
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): MockResponse =
                if (request.method == "HEAD") MockResponse().setHeader("Content-Type", "video/mp4").setHeader("Content-Length", "2048")
                else MockResponse().setHeader("Content-Type", "video/mp4").setBody(okio.Buffer().write(body))
        }
        val activity = open("https://site.test/watch")
        val video = server.url("/media/clip.mp4").toString()

        // This mimics the WebView announcing a download from the page, and the offer is checked by
        // a HEAD lookup before any dialog appears.
        shadowOf(activity.mWebView).downloadListener.onDownloadStart(video, "UA", "", "video/mp4", 2048L)

        // The dialog is shown only after the background HEAD reply comes back, so the test polls
        // for the fragment instead of checking right away.
        waitUntil("download dialog") {
            activity.supportFragmentManager.findFragmentByTag("download_guide") is DownloadGuideDialog
        }
        val head = server.takeRequest()
        assertEquals("HEAD", head.method)
        // The page that offered the video is sent as the Referer of the lookup.
        assertEquals("https://site.test/watch", head.getHeader("Referer"))
        val dialog = activity.supportFragmentManager.findFragmentByTag("download_guide") as DownloadGuideDialog
        // Tapping start reports newDownloadStart to the host and opens DownloadFileAnimActivity,
        // and the download itself runs in the library.
        dialog.requireView().findViewById<View>(R.id.tvDownloadStart).performClick()

        assertTrue(host.calls.contains("newDownloadStart"))
        assertEquals(DownloadFileAnimActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The download finishes on background threads, so the test waits until the URL appears in
        // the completed list read with order 0.
        waitUntil("download complete") {
            BrowserDownloadManager.getInstance().getCompletedDownloadTaskList(0).any { it.downloadUrl == video }
        }
        assertTrue(host.calls.contains("filter:$video"))
        val task = BrowserDownloadManager.getInstance().getCompletedDownloadTaskList(0).first { it.downloadUrl == video }
        // The finished task keeps the page URL, and its file holds all 2048 served bytes.
        assertEquals("https://site.test/watch", task.origPageUrl)
        assertEquals(2048L, java.io.File(task.getCurrentFilePath()).length())
    }

    /** A header lookup that answers after 300 ms, so the screen can be left meanwhile. */
    private fun slowHeaders() {
        // Both HEAD and GET get the same delayed headers, so any header lookup lags by 300 ms.
        server.dispatcher = object : okhttp3.mockwebserver.Dispatcher() {
            override fun dispatch(request: okhttp3.mockwebserver.RecordedRequest): MockResponse =
                MockResponse().setHeader("Content-Type", "video/mp4").setHeader("Content-Length", "2048")
                    .setBody(okio.Buffer().write(ByteArray(2048))).setHeadersDelay(300, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Thirty rounds of idling plus a 30 ms sleep make about 900 ms, well past the 300 ms delay,
     * and they run every main-looper post the late reply makes.
     */
    private fun waitForTheLateReply() = repeat(30) { shadowOf(android.os.Looper.getMainLooper()).idle(); Thread.sleep(30) }

    @Test
    fun aHeaderReplyAfterTheBrowserIsClosedOpensNoDialog() {
        slowHeaders()
        val activity = open("https://site.test/closed")
        shadowOf(activity.mWebView).downloadListener.onDownloadStart(server.url("/media/late.mp4").toString(), "UA", "", "video/mp4", 2048L)
        // The screen is finished while the lookup is still waiting, so the reply arrives for a
        // closed activity and must attach no dialog.
        activity.finish()
        waitForTheLateReply()
        assertNull(activity.supportFragmentManager.findFragmentByTag("download_guide"))
    }

    @Test
    fun aChosenFormatsReplyAfterTheAppWentToTheBackgroundStillStartsTheDownload() {
        initDownloads()
        slowHeaders()
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        ServiceLoader.load(BrowserLibApi::class.java)!!.gotoWebView(caller, "https://site.test/formats")
        // The controller is kept, unlike in open, so the screen can be paused and stopped later in
        // the test.
        val screen = Robolectric.buildActivity(WebviewActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        val activity = screen.get()
        val video = server.url("/media/a.mp4").toString()
        // With two video resources recorded, the download button opens the "video_format" chooser
        // instead of the single-video dialog.
        activity.onPageLoadsResource(video)
        activity.onPageLoadsResource(server.url("/media/b.mp4").toString())
        activity.findViewById<View>(R.id.ivDownLoad2).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val formats = activity.supportFragmentManager.findFragmentByTag("video_format") as VideoFormatDialog
        formats.listener!!.onFormatSelected(VideoFormatDialog.MediaFormat(video, "a"))
        // The screen goes to the background before the delayed header reply for the chosen format
        // arrives.
        screen.pause().stop()
        waitForTheLateReply()
        // The download may still be running or may already be done when the wait ends, so either
        // list counts.
        assertTrue(BrowserDownloadManager.getInstance().currentDownloadList.any { it.downloadUrl == video } ||
            BrowserDownloadManager.getInstance().getCompletedDownloadTaskList(0).any { it.downloadUrl == video })
    }

    @Test
    fun speedViewFollowsARunningDownloadAndATapOpensTheDownloadsList() {
        initDownloads()
        // The app's own hook callback replaces the recorder here, and it drives the speed view on
        // this screen.
        AppConfig.getInstance().localWebViewCallback = AppDataInitializer.WebViewHookCallback()
        // 150_000 bytes at 16_384 bytes per 100 ms take about 0.9 s, which leaves time to see
        // partial progress.
        server.enqueue(MockResponse().setBody(okio.Buffer().write(ByteArray(150_000))).throttleBody(16_384, 100, TimeUnit.MILLISECONDS))
        val activity = open("https://site.test/speed")
        val speedView = activity.findViewById<DownloadSpeedView>(R.id.downloadSpeedView)
        val progress = speedView.findViewById<CircleProgressView>(R.id.circleProgressView)
        val speed = speedView.findViewById<TextView>(R.id.tvDownloadSpeed)

        BrowserDownloader.getInstance().startDownloadTask(activity, server.url("/speed.mp4").toString(), "speed",
            "https://site.test/speed", okhttp3.Headers.of())
        // While the download runs, progress sits strictly between 0 and 100 and the speed text is
        // shown, ending in "/s".
        waitUntil("progress") { progress.progress in 1..99 && speed.isShown && speed.text.endsWith("/s") }
        // After completion the view resets to 0 and hides the speed text.
        waitUntil("cleared") { progress.progress == 0 && !speed.isShown }

        speedView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(FileDownloadListActivity::class.java.name, intent.component!!.className)
        // The downloads list is opened with the boolean extra under getExtraKey set to true.
        assertTrue(intent.getBooleanExtra(FileDownloadListActivity.getExtraKey(), false))
    }

    @Test
    fun downloadButtonWithoutVideoTellsTheHostAndAFailedLookupShowsTheError() {
        val activity = open("https://site.test/none")
        // No video resource has been seen, so the button reports noVideo to the host with the page
        // URL.
        activity.findViewById<View>(R.id.ivDownLoad2).performClick()
        assertTrue(host.calls.contains("noVideo:https://site.test/none"))

        // The header lookup of the recorded resource gets a 404, which must show
        // tip_download_failed and open no download dialog.
        server.enqueue(MockResponse().setResponseCode(404))
        activity.onPageLoadsResource(server.url("/gone.mp4").toString())
        activity.findViewById<View>(R.id.ivDownLoad2).performClick()
        waitUntil("error toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.tip_download_failed), ShadowToast.getTextOfLatestToast())
        assertNull(activity.supportFragmentManager.findFragmentByTag("download_guide"))
    }

    @Test
    fun videoTheHostFiltersOutIsNotOffered() {
        // With allowDownload false the host rejects every resource, so videoUrl stays null for
        // both the .mp4 and the .jpg.
        AppConfig.getInstance().localWebViewCallback = BrowserTestSupport.RecordingWebViewCallback(allowDownload = false)
        val activity = open("https://site.test/filtered")
        activity.onPageLoadsResource("https://cdn.test/v/a.mp4")
        assertNull(activity.videoUrl)
        activity.onPageLoadsResource("https://cdn.test/v/a.jpg")
        assertNull(activity.videoUrl)
    }

    /**
     * This opens the menu dialog, then taps the given item in whichever dialog was shown last.
     */
    private fun menu(activity: WebviewActivity, item: Int) {
        activity.findViewById<View>(R.id.ivMenu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(item).performClick()
    }

    @Test
    fun menuReloadsGoesHomeAndToDownloads() {
        val navigation = ArrayList<String>()
        AppConfig.getInstance().localNavigationCallback = object : me.vd.lib.browser.api.NavigationCallback {
            override fun onGoHome(context: Context) { navigation += "home" }
            override fun onGoDownload(context: Context) { navigation += "download" }
        }
        val activity = open("https://site.test/menu")
        menu(activity, R.id.vgWebviewReload)
        // Reload calls the WebView's reload once and also starts the swipe-refresh spinner.
        assertEquals(1, shadowOf(activity.mWebView).reloadInvocations)
        assertTrue(activity.findViewById<SwipeRefreshLayout>(R.id.sfl_web).isRefreshing)
        menu(activity, R.id.vgWebviewGoHome)
        menu(activity, R.id.vgWebviewDownload)
        assertEquals(listOf("home", "download"), navigation)
        // The last menu item used closes its dialog.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun addBookmarkSavesThePageOnceAndShowsTheLimitWhenFull() {
        val activity = open("https://site.test/mark")
        menu(activity, R.id.vgWebviewAddBM)
        waitUntil("saved") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.web_browser_save_bookmark_success) }
        // The bookmark is read back under key 7L, with the page URL saved once.
        assertEquals(listOf("https://site.test/mark"), db.bookMarkDao().getBookMarks(7L).map { it.url })

        runBlocking {
            // One saved bookmark plus BOOKMARK_LIMIT - 1 inserts fills the store to exactly
            // BOOKMARK_LIMIT, so the next add must be refused.
            for (i in 1 until WebBrowserRepository.BOOKMARK_LIMIT) db.bookMarkDao().insertBookMark(BookMark(7L, "https://s$i.test/"))
        }
        activity.openUrl("https://new.test/")
        menu(activity, R.id.vgWebviewAddBM)
        // The full store shows an AlertDialog instead of saving, and the count stays at
        // BOOKMARK_LIMIT.
        waitUntil("limit dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertEquals(WebBrowserRepository.BOOKMARK_LIMIT, db.bookMarkDao().getBookMarks(7L).size)
    }
}
