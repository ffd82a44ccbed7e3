/*
 * Exercises the hooks the app installs into the browser library around a TikTok parse. It uses a
 * local TikTokServer fed from stub files plus an ApiStandIn, and both are stopped after every
 * test. parseConfig sets the global ad entry, browser opens the page through the library's
 * gotoWebView and builds the activity it started, and parseUtil sends the parser's detail requests
 * to the local server. Each test starts a parse, advances the main looper and checks the dialogs,
 * toasts, analytics log lines and downloads the hooks produce.
 */
package net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark

import android.app.Activity
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.vd.lib.browser.R as BrowserR
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.videoparse.tiktok.TikTokParseController
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.download.component.BrowserDownloadManager
import net.veldedor.videodownloaderapp.ApiStandIn
import net.veldedor.videodownloaderapp.AppDataInitializer
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.vo.AppAdConfig
import net.veldedor.videodownloaderapp.model.vo.AppConfigVO
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.waitFor
import net.veldedor.videodownloaderapp.widget.dialog.AnalyzeDialog
import net.veldedor.videodownloaderapp.widget.dialog.FeedbackDialog
import net.veldedor.videodownloaderapp.widget.dialog.LoadingDialog
import net.veldedor.videodownloaderapp.widget.dialog.WatermarkVideoDialog
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import tiktokserver.TikTokServer
import java.io.File
import java.time.Duration

/** The app's browser hooks (AppDataInitializer.WebViewHookCallback) around the browser's TikTok parse. */
@RunWith(RobolectricTestRunner::class)
class BrowserHooksTest {

    private val api = ApiStandIn()
    private val server = TikTokServer(File("stubs/data/tiktok"))

    @After
    fun tearDown() {
        server.stop()
        api.stop()
    }

    /**
     * Replaces the global app config with one ad entry at position 4000, type 1. adOn chooses
     * between the analyze-dialog path and the plain loading-dialog path, and tiktokLoadingTime
     * sets the 2000 ms the analyze dialog stays before the choice sheet replaces it.
     */
    private fun parseConfig(adOn: Boolean) {
        MyApplication.appConfig = AppConfigVO().apply {
            ad.adConfigs = listOf(AppAdConfig.AdConfigsBean().apply {
                adPosition = 4000
                adPositionType = 1
                isShowAd = adOn
                tiktokVideoParseConfigBean = AppAdConfig.AdConfigsBean.TiktokVideoParseConfigBean()
                    .apply { tiktokLoadingTime = 2_000 }
            })
        }
    }

    /** The browser page as the app opens it; it hands itself to the hooks when created. */
    private fun browser(url: String): WebviewActivity {
        // Fails early if the app's initializer has not installed its hook callback, since every
        // check below depends on it.
        assertTrue(AppConfig.getInstance().localWebViewCallback is AppDataInitializer.WebViewHookCallback)
        // the hooks' object lives for the process and keeps the dialogs it made
        HookWebview.getInstance().apply { watermarkDialog = null; loadingDialog = null; analyzeDialog = null }
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        ServiceLocator.get(BrowserLibApi::class.java)!!.gotoWebView(caller, url)
        // The browser page is built from the intent that gotoWebView started, so it receives the
        // same extras it gets when the app opens it.
        return Robolectric.buildActivity(WebviewActivity::class.java, shadowOf(caller).nextStartedActivity).setup().get()
    }

    /** The browser's TikTok parser, with the detail API's host on the stand-in. */
    private fun parseUtil(activity: WebviewActivity) =
        ServiceLocator.get(BrowserLibApi::class.java)!!.createTikTokVideoParseUtil(activity, false).also {
            val base = HttpUrl.get(server.baseUrl())
            (it as TikTokParseController).tikTokWaterMarkHandler.client = OkHttpClient.Builder().addInterceptor { chain ->
                val url = chain.request().url()
                // Only requests to the detail API host are rewritten, to plain HTTP on the local
                // server's host and port; the share page and media URLs already point at the local
                // server and pass through unchanged.
                val to = if (url.host() == "api-h2.tiktokv.com") url.newBuilder().scheme("http").host(base.host()).port(base.port()).build() else url
                chain.proceed(chain.request().newBuilder().url(to).build())
            }.build()
        }

    @Test
    fun parsedPageShowsTheAnalyzeDialogThenTheSheetAfterTheLoadingTime() {
        parseConfig(adOn = true)
        val page = server.shareUrl("user", VIDEO)
        val activity = browser(page)
        val fragments = activity.supportFragmentManager

        parseUtil(activity).parseTikTokVideoUrl(page, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fragments.findFragmentByTag("analyzeDialog") is AnalyzeDialog)
        // The parse has reached the media when the server logs the play.mp4 request; the 300 ms of
        // real time lets the result be posted to the main looper before it is idled.
        assertTrue(waitFor { server.requests().contains("GET /media/$VIDEO/play.mp4") })
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // No looper time has passed yet, so the sheet must still be absent.
        assertNull(fragments.findFragmentByTag("video_chose"))

        // Advancing the looper by the configured 2000 ms loading time swaps the analyze dialog for
        // the choice sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        val sheet = fragments.findFragmentByTag("video_chose") as WatermarkVideoDialog
        assertNull(fragments.findFragmentByTag("analyzeDialog"))
        // The sheet keeps its URLs in private fields, so they are read by reflection.
        fun field(name: String) = WatermarkVideoDialog::class.java.getDeclaredField(name).apply { isAccessible = true }.get(sheet)
        assertEquals(server.mediaUrl(VIDEO, "play.mp4"), field("noWatermarkUrl"))
        assertEquals(server.mediaUrl(VIDEO, "watermark.mp4"), field("watermarkUrl"))
        assertEquals(page, field("shareUrl"))
        // The parsed share URL must also be recorded in the parser's cache.
        assertTrue(TikTokWatermarkParser.Companion.ParsedUrlCache.contains(page))

        // the page's own video names the download; the sheet hands its URL and headers to the browser's downloader
        activity.onPageLoadsResource(server.mediaUrl(VIDEO, "watermark.mp4"))
        shadowOf(Looper.getMainLooper()).idle()
        sheet.dialog!!.findViewById<View>(R.id.tv_download_no_watermark).performClick()
        val play = server.mediaUrl(VIDEO, "play.mp4")
        // The download runs in the background, so the test polls the completed list until a task
        // with the no-watermark URL appears.
        assertTrue(waitFor { BrowserDownloadManager.getInstance().getCompletedDownloadTaskList(0).any { it.downloadUrl == play } })
        val task = BrowserDownloadManager.getInstance().getCompletedDownloadTaskList(0).first { it.downloadUrl == play }
        assertEquals(page, task.origPageUrl)
        // The share page travels with the task, both as its origin page and as the Referer header.
        assertTrue(task.browserDownloadTaskModel.source_headers.contains("Referer: $page"))
        assertFalse(sheet.isAdded)
    }

    @Test
    fun failedParseNoVideoAndYoutubeGoThroughTheAppsHooks() {
        parseConfig(adOn = false)
        ShadowLog.clear()
        // The server has no video for this id, so the parse fails.
        val missing = server.shareUrl("user", "7199999999999999999")
        val activity = browser(missing)

        // without ad 4000 the plain loading dialog shows; a failed parse closes it, reports and toasts
        parseUtil(activity).parseTikTokVideoUrl(missing, true)
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is LoadingDialog })
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() != null })
        assertEquals(activity.getString(R.string.web_browser_parse_error), ShadowToast.getTextOfLatestToast())
        // A failed parse must close the loading dialog after its toast.
        assertTrue(waitFor { !loading.isShowing })
        // The failure is reported through the FlurryAgent log tag as an analysis_fail event.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").any { it.msg.startsWith("logEvent analysis_fail") })

        // Calling the download-start hook directly must log a download_video event under the
        // FirebaseAnalytics tag.
        AppConfig.getInstance().localWebViewCallback!!.onNewDownloadStart()
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.startsWith("logEvent download_video") })

        // the download button on a page without video asks for feedback
        activity.findViewById<View>(BrowserR.id.ivDownLoad2).performClick()
        assertTrue(waitFor { activity.supportFragmentManager.findFragmentByTag("feedbackDialog") is FeedbackDialog })

        // a YouTube video is refused with the hidden-text dialog; another site's video is kept
        activity.onPageLoadsResource("https://m.youtube.com/media/clip.mp4")
        // The YouTube resource is not stored as the page's video, and an AlertDialog with an empty
        // message is shown instead.
        assertNull(activity.videoUrl)
        val refusal = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("", refusal.findViewById<TextView>(android.R.id.message)!!.text.toString())
        activity.onPageLoadsResource(server.mediaUrl(VIDEO, "play.mp4"))
        assertEquals(server.mediaUrl(VIDEO, "play.mp4"), activity.videoUrl)

        // the next browser page gets a loading dialog of its own, not the closed page's
        AppConfig.getInstance().localWebViewCallback!!.onWebActivityDestroy()
        // The next page reuses the old intent. The latest dialog's base context must be that new
        // activity, which fails if the dialog belonging to the destroyed page were shown again.
        val next = Robolectric.buildActivity(WebviewActivity::class.java, activity.intent).setup().get()
        parseUtil(next).parseTikTokVideoUrl(missing, true)
        assertTrue(waitFor { ShadowDialog.getLatestDialog() is LoadingDialog })
        assertSame(next, (ShadowDialog.getLatestDialog().context as ContextWrapper).baseContext)
    }

    companion object {
        /**
         * The id the stub server serves with both a play file and a watermarked file.
         */
        const val VIDEO = "7100000000000000001"
    }
}
