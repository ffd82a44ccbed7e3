package me.vd.lib.browser.videoparse.tiktok

import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.base.AppConfig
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

    @Test
    fun parsedShareLinkReachesTheHostWithItsPageUrl() {
        val host = BrowserTestSupport.RecordingWebViewCallback()
        AppConfig.getInstance().localWebViewCallback = host
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // the detail API's host is the TikTok stand-in (the share page and the media already are)
        val base = HttpUrl.get(server.baseUrl())
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url()
            val to = if (url.host() == "api-h2.tiktokv.com") url.newBuilder().scheme("http").host(base.host()).port(base.port()).build() else url
            chain.proceed(chain.request().newBuilder().url(to).build())
        }.build()
        fun parse(link: String): String {
            TikTokParseController(activity, true).apply { tikTokWaterMarkHandler.client = client }.parseTikTokVideoUrl(link, true)
            waitUntil("parse result") { host.calls.any { it.startsWith("parsed:$link|") } }
            return host.calls.first { it.startsWith("parsed:$link|") }
        }

        val page = server.shareUrl("someone", VIDEO)
        assertEquals("parsed:$page|${server.mediaUrl(VIDEO, "play.mp4")}|${server.mediaUrl(VIDEO, "watermark.mp4")}", parse(page))
        // a short link has no "/video/<id>": its page still gives the watermarked file, and no detail is asked for
        val short = server.shortUrl("ZMshort1")
        assertEquals("parsed:$short||${server.mediaUrl(VIDEO, "watermark.mp4")}", parse(short))
        assertEquals(1, server.requests().count { it.contains("/aweme/") })
    }

    companion object {
        const val VIDEO = "7100000000000000001"
    }
}
