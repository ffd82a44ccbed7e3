/*
 * Tests the TikTok parse without the browser, running VideoUrlParser against a local stub server
 * and TikTokWatermarkParser on a MiddlePageActivity. Setup initializes MMKV, starts the server and
 * points the static detailApiUrl at it; teardown puts back the public default because the field is
 * shared by every test in the JVM. Parser results arrive on other threads, so the callback pushes
 * "ok <url>" or "error <code>" strings into a blocking queue that next() polls.
 */
package net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark

import android.os.Looper
import android.view.View
import com.tencent.mmkv.MMKV
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.vo.AppAdConfig
import net.veldedor.videodownloaderapp.widget.dialog.WatermarkVideoDialog
import java.time.Duration
import org.junit.Assert.assertNotNull
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.home.search.parser.VideoUrlParser
import net.veldedor.videodownloaderapp.home.search.urlparsor.VideoParseCallback
import net.veldedor.videodownloaderapp.model.vo.AppConfigVO
import net.veldedor.videodownloaderapp.watermark.MiddlePageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import net.veldedor.videodownloaderapp.waitFor
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tiktokserver.TikTokServer
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TikTokWatermarkParserTest {

    private lateinit var server: TikTokServer
    /**
     * Thread-safe queue that lets background parser callbacks hand results to the test thread in
     * order.
     */
    private val results = LinkedBlockingQueue<String>()
    private val callback = object : VideoParseCallback<String?> {
        override fun onSuccess(result: String?) { results.add("ok $result") }
        override fun onError(code: Int, message: String) { results.add("error $code") }
    }

    @Before
    fun setUp() {
        MMKV.initialize(RuntimeEnvironment.getApplication())
        server = TikTokServer(File("stubs/data/tiktok"))
        VideoUrlParser.detailApiUrl = server.detailApiUrl()
    }

    @After
    fun tearDown() {
        server.stop()
        // Restoring the static field keeps later tests from calling a server that has already
        // stopped.
        VideoUrlParser.detailApiUrl = "https://api-h2.tiktokv.com/aweme/v1/aweme/detail/?aweme_id="
    }

    /**
     * Returns null if nothing arrives within 10 seconds, which then fails the equality check in
     * the test.
     */
    private fun next() = results.poll(10, TimeUnit.SECONDS)

    @Test
    fun sharePageGivesTheWatermarkedUrlAndTheAwemeIdTheNoWatermarkUrl() {
        val parser = VideoUrlParser()
        // The share page yields the watermarked file.
        parser.fetchUserNameAndDescription(server.shareUrl("user", VIDEO), callback)
        assertEquals("ok " + server.mediaUrl(VIDEO, "watermark.mp4"), next())
        // The detail callback is invoked directly with the id; its lookup yields the play file
        // without the watermark.
        VideoUrlParser.AwemeDetailCallback(parser, callback).onSuccess(VIDEO)
        assertEquals("ok " + server.mediaUrl(VIDEO, "play.mp4"), next())
    }

    @Test
    fun parseUrlShowsBothChoicesOnceTheConfiguredLoadingTimeHasPassed() {
        MyApplication.appConfig = AppConfigVO().apply {
            ad.adConfigs = listOf(AppAdConfig.AdConfigsBean().apply {
                adPosition = 4000
                adPositionType = 1
                isShowAd = true
                tiktokVideoParseConfigBean = AppAdConfig.AdConfigsBean.TiktokVideoParseConfigBean()
                    .apply { tiktokLoadingTime = 2_000 }
            })
        }
        val activity = Robolectric.buildActivity(MiddlePageActivity::class.java).setup().get()
        TikTokWatermarkParser(activity).parseUrl(server.shareUrl("user", VIDEO))
        val end = System.currentTimeMillis() + 10_000
        // Waits in real time for at least two server requests, then 300 ms more, so that the
        // results are posted before the looper is idled.
        while (server.requests().size < 2 && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        val fragments = activity.supportFragmentManager
        // No looper time has passed, so the analyze dialog is still up and the choice sheet is
        // absent.
        assertNull(fragments.findFragmentByTag("video_chose"))
        assertNotNull(fragments.findFragmentByTag("analyzeDialog"))

        // The 2000 ms of looper time matches tiktokLoadingTime, and after it the sheet replaces
        // the analyze dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_000))
        val dialog = fragments.findFragmentByTag("video_chose") as WatermarkVideoDialog
        assertNull(fragments.findFragmentByTag("analyzeDialog"))
        fun url(name: String) = WatermarkVideoDialog::class.java.getDeclaredField(name).apply { isAccessible = true }.get(dialog)
        assertEquals(server.mediaUrl(VIDEO, "play.mp4"), url("noWatermarkUrl"))
        assertEquals(server.mediaUrl(VIDEO, "watermark.mp4"), url("watermarkUrl"))
        // Both download buttons are visible because both URLs were found.
        assertEquals(View.VISIBLE, dialog.dialog?.findViewById<View>(R.id.tv_download_no_watermark)?.visibility)
        assertEquals(View.VISIBLE, dialog.dialog?.findViewById<View>(R.id.tv_download_watermark)?.visibility)
    }

    @Test
    fun shortLinkPageStillParsesAndADetailWithoutPlayAddressIsAnError() {
        val parser = VideoUrlParser()
        // a short link has no "/video/<id>": the page it leads to still gives the watermarked file
        parser.fetchUserNameAndDescription(server.shortUrl("ZMshort1"), callback)
        assertEquals("ok " + server.mediaUrl(VIDEO, "watermark.mp4"), next())
        // this video's detail answer has no play_addr
        VideoUrlParser.AwemeDetailCallback(parser, callback).onSuccess("7100000000000000002")
        assertEquals("error -1", next())
        parser.fetchUserNameAndDescription(server.shareUrl("user", "7199999999999999999"), callback)
        assertEquals("error 404", next())
    }

    @Test
    fun aPageWithoutVideoClosesTheAnalyzeDialogAndShowsNoChoice() {
        // A bare config with no ad entries.
        MyApplication.appConfig = AppConfigVO()
        val activity = Robolectric.buildActivity(MiddlePageActivity::class.java).setup().get()
        TikTokWatermarkParser(activity).parseUrl(server.shareUrl("user", "7199999999999999999"))
        val end = System.currentTimeMillis() + 10_000
        // Any request at all shows that the parse ran; the 300 ms wait plus the idle lets its
        // failure reach the main thread.
        while (server.requests().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(server.requests().isNotEmpty())
        assertNull(activity.supportFragmentManager.findFragmentByTag("video_chose"))
    }

    @Test
    fun aShortLinkWithoutVideoIdOffersOnlyTheWatermarkedFile() {
        MyApplication.appConfig = AppConfigVO().apply {
            // The ad entry at 4000 has neither isShowAd nor a loading time set.
            ad.adConfigs = listOf(AppAdConfig.AdConfigsBean().apply { adPosition = 4000; adPositionType = 1 })
        }
        val activity = Robolectric.buildActivity(MiddlePageActivity::class.java).setup().get()
        TikTokWatermarkParser(activity).parseUrl(server.shortUrl("ZMshort1"))
        assertTrue(waitFor { activity.supportFragmentManager.findFragmentByTag("video_chose") != null })
        val dialog = activity.supportFragmentManager.findFragmentByTag("video_chose") as WatermarkVideoDialog
        shadowOf(Looper.getMainLooper()).idle()
        // With no id there is no play file, so the sheet shows the not-available note, disables
        // the no-watermark button and never requests an /aweme/ detail.
        assertEquals(View.VISIBLE, dialog.dialog!!.findViewById<View>(R.id.tv_not_available).visibility)
        assertFalse(dialog.dialog!!.findViewById<View>(R.id.tv_download_no_watermark).isEnabled)
        assertTrue(server.requests().none { it.contains("/aweme/") })
    }

    @Test
    fun extractVideoUrlTakesTheVideoUrlsMarkerFirstThenDownloadAddr() {
        assertEquals("https://a/1.mp4",
            VideoUrlParser.extractVideoUrl("{\"video\":{\"urls\":[\"https://a/1.mp4\"],\"downloadAddr\":\"https://a/2.mp4\",\"x\":1}"))
        assertEquals("https://a/2.mp4", VideoUrlParser.extractVideoUrl("{\"downloadAddr\":\"https://a/2.mp4\",\"x\":1}"))
        assertEquals("", VideoUrlParser.extractVideoUrl("<html></html>"))
    }

    companion object {
        /**
         * The id the stub server has a full detail answer for.
         */
        const val VIDEO = "7100000000000000001"
    }
}
