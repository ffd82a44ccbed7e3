/*
 * Runs MiddlePageActivity against a TikTokServer that serves the files of stubs/data/tiktok, with
 * VideoUrlParser's detail API pointed at that server. A link passed in the intent extra fills the
 * input at once. The analyze dialog appears only after a 200 ms delay and then queries the server.
 * The parse button rejects a non-TikTok link with a toast, and a TikTok link on the clipboard is
 * only filled in, with no dialog.
 */
package net.veldedor.videodownloaderapp.watermark

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import net.veldedor.videodownloaderapp.ApiStandIn
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.home.search.parser.VideoUrlParser
import net.veldedor.videodownloaderapp.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import tiktokserver.TikTokServer
import java.io.File
import java.time.Duration

/** The "WatermarkHandleActivity" page: a link from its extra or the clipboard, the parse button. */
@RunWith(RobolectricTestRunner::class)
class MiddlePageActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val api = ApiStandIn()
    private val server = TikTokServer(File("stubs/data/tiktok"))
    /**
     * detailApiUrl is global state on VideoUrlParser; the value held before the test is kept here
     * so that tearDown can put it back and later tests do not reach a stopped server.
     */
    private val detailApi = VideoUrlParser.detailApiUrl

    @After
    fun tearDown() {
        VideoUrlParser.detailApiUrl = detailApi
        server.stop()
        api.stop()
    }

    @Test
    fun linkFromTheExtraIsParsed200msLaterAndAClipboardLinkIsOnlyFilledIn() {
        VideoUrlParser.detailApiUrl = server.detailApiUrl()
        val url = server.shareUrl("user", "7100000000000000001")
        val intent = Intent(app, MiddlePageActivity::class.java).putExtra("WatermarkHandleActivity.tiktok_video_url", url)
        val page = Robolectric.buildActivity(MiddlePageActivity::class.java, intent).setup().get()
        val input = page.findViewById<EditText>(R.id.etInput)
        // idle() runs only work that is already due, so the delayed parse has not fired at this
        // point.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(url, input.text.toString())
        assertEquals(page.getString(R.string.watermark_url_hint), input.hint.toString())
        assertNull(page.supportFragmentManager.findFragmentByTag("analyzeDialog"))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertNotNull(page.supportFragmentManager.findFragmentByTag("analyzeDialog"))
        // waitFor polls until the server has recorded a request, which shows that the dialog
        // really started a lookup.
        assertTrue(waitFor { server.requests().isNotEmpty() })

        // the parse button refuses a link that is not TikTok's
        input.setText("https://example.com/video/1")
        page.findViewById<View>(R.id.btn_parse).performClick()
        assertEquals(page.getString(R.string.watermark_error_website), ShadowToast.getTextOfLatestToast())

        // opened without a link, the page fills in a TikTok link from the clipboard and waits
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", url))
        val second = Robolectric.buildActivity(MiddlePageActivity::class.java).setup().get()
        // 500 ms is longer than the 200 ms delay an extra link gets, so the absence of a dialog
        // here means the clipboard link is not parsed by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(url, second.findViewById<EditText>(R.id.etInput).text.toString())
        assertNull(second.supportFragmentManager.findFragmentByTag("analyzeDialog"))
    }
}
