package me.vd.lib.browser.videoparse.tiktok

import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.base.AppConfig
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class TikTokParseControllerTest {

    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        BrowserTestSupport.resetHost()
    }

    @Test
    fun parsedShareLinkReachesTheHostWithItsPageUrl() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                request.path == "/@someone/video/123" ->
                    MockResponse().setBody("<script>{\"video\":{\"urls\":[\"https://cdn.test/v/123.mp4\"],\"x\":1}}</script>")
                request.path == "/aweme/v1/aweme/detail/?aweme_id=123" ->
                    MockResponse().setBody("{\"aweme_detail\":{\"video\":{\"play_addr\":{\"url_list\":[\"https://play.test/p/123\"]}}}}")
                request.path == "/p/123" -> MockResponse()
                else -> MockResponse().setResponseCode(404)
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val host = BrowserTestSupport.RecordingWebViewCallback()
        AppConfig.getInstance().localWebViewCallback = host
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val controller = TikTokParseController(activity, true)
        // every host the parser asks (share page, detail API, play address) is the local server
        controller.tikTokWaterMarkHandler.client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url().newBuilder().scheme("http").host("127.0.0.1").port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()

        val page = "https://www.tiktok.com/@someone/video/123"
        controller.parseTikTokVideoUrl(page, true)

        waitUntil("parse result") { host.calls.any { it.startsWith("parsed:") } }
        assertEquals(
            "parsed:$page|http://127.0.0.1:${server.port}/p/123|https://cdn.test/v/123.mp4",
            host.calls.first { it.startsWith("parsed:") }
        )
    }
}
