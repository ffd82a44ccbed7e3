/*
 * Runs the share-link parse controller against a local server that serves pages and media files
 * from a data directory, recording host callbacks through RecordingWebViewCallback. Every
 * controller gets a client that redirects detail API calls to that server. Each test then parses
 * links and waits for either a recorded parsed:page|no-watermark|watermarked entry or the
 * library's own download sheet.
 */
package me.vd.lib.browser.videoparse.tiktok

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.R
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.widget.dialog.WatermarkVideoDialog
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tiktokserver.TikTokServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TikTokParseControllerTest {

    private val server = TikTokServer(File("stubs/data/tiktok"))

    @After
    fun tearDown() {
        server.stop()
        BrowserTestSupport.resetHost()
    }

    // the detail API's host is the TikTok stand-in (the share page and the media already are)
    private val client = HttpUrl.get(server.baseUrl()).let { base ->
        OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url()
            // Only the detail API host is rewritten, to plain http on the server's host and port;
            // every other URL passes through unchanged.
            val to = if (url.host() == "api-h2.tiktokv.com") url.newBuilder().scheme("http").host(base.host()).port(base.port()).build() else url
            chain.proceed(chain.request().newBuilder().url(to).build())
        }.build()
    }

    @Test
    fun parsedShareLinkReachesTheHostWithItsPageUrl() {
        val host = BrowserTestSupport.RecordingWebViewCallback()
        AppConfig.getInstance().localWebViewCallback = host
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fun parse(link: String): String {
            // Builds a new controller per call and gives it the redirecting client before it
            // parses.
            TikTokParseController(activity, true).apply { tikTokWaterMarkHandler.client = client }.parseTikTokVideoUrl(link, true)
            waitUntil("parse result") { host.calls.any { it.startsWith("parsed:$link|") } }
            return host.calls.first { it.startsWith("parsed:$link|") }
        }

        val page = server.shareUrl("someone", VIDEO)
        // A full share page yields both files: play.mp4 in the no-watermark slot and watermark.mp4
        // in the normal slot.
        assertEquals("parsed:$page|${server.mediaUrl(VIDEO, "play.mp4")}|${server.mediaUrl(VIDEO, "watermark.mp4")}", parse(page))
        // a short link has no "/video/<id>": its page still gives the watermarked file, and no detail is asked for
        val short = server.shortUrl("ZMshort1")
        assertEquals("parsed:$short||${server.mediaUrl(VIDEO, "watermark.mp4")}", parse(short))
        // Across both parses, the detail API was requested once, by the full share page only.
        assertEquals(1, server.requests().count { it.contains("/aweme/") })
    }

    @Test
    fun aDirectUrlAfterAShareLinkIsOfferedAlone() {
        val host = BrowserTestSupport.RecordingWebViewCallback()
        AppConfig.getInstance().localWebViewCallback = host
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val controller = TikTokParseController(activity, true).apply { tikTokWaterMarkHandler.client = client }
        val page = server.shareUrl("someone", VIDEO)
        controller.parseTikTokVideoUrl(page, true)
        waitUntil("share link result") { host.calls.any { it.startsWith("parsed:$page|") } }
        val direct = server.mediaUrl(VIDEO, "watermark.mp4")
        // Reuses the controller that just parsed a share link. A direct media URL, passed with
        // false, is expected back with an empty no-watermark slot and itself as the only file.
        controller.parseTikTokVideoUrl(direct, false)
        waitUntil("direct url result") { host.calls.any { it.startsWith("parsed:$direct|") } }
        assertEquals("parsed:$direct||$direct", host.calls.first { it.startsWith("parsed:$direct|") })
    }

    @Test
    fun aLaterLinksSheetTellsTheLaterListener() {
        // no host: the library shows its own sheet
        AppConfig.getInstance().localWebViewCallback = null
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val controller = TikTokParseController(activity, true).apply { tikTokWaterMarkHandler.client = client }
        val heard = ArrayList<String>()
        fun sheetFor(link: String, name: String): WatermarkVideoDialog {
            controller.parseTikTokVideoUrl(link, true, object : WatermarkVideoDialog.DownloadClickListener {
                override fun onDownloadClick(url: String, noWatermark: Boolean) { heard += name }
            })
            // The sheet is found by its tag; waiting for its view means the fragment has been
            // created, not just added.
            waitUntil("the sheet for $name") { (activity.supportFragmentManager.findFragmentByTag("video_chose") as? WatermarkVideoDialog)?.view != null }
            return activity.supportFragmentManager.findFragmentByTag("video_chose") as WatermarkVideoDialog
        }
        sheetFor(server.shareUrl("someone", VIDEO), "first").dismissAllowingStateLoss()
        // The first sheet must be gone before the second opens, so the lookup by tag cannot return
        // the old one.
        waitUntil("the first sheet to close") { activity.supportFragmentManager.findFragmentByTag("video_chose") == null }
        sheetFor(server.shareUrl("other", VIDEO), "second").requireView().findViewById<View>(R.id.tv_download_no_watermark).performClick()
        // Only the second listener hears the click, so a later parse must replace the listener
        // given to an earlier one.
        assertEquals(listOf("second"), heard)
    }

    companion object {
        /**
         * The video id used in both the share URLs and the media URLs the local server answers.
         */
        const val VIDEO = "7100000000000000001"
    }
}
