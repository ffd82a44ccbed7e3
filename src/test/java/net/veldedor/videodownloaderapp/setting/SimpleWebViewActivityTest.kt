/*
 * Starts SimpleWebViewActivity through its start helper and checks the page it shows. The URL and
 * title come from the intent, and every in-page link is kept from loading. A title received from
 * the page replaces the given one. The JavaScript bridge named AndroidJS hands a URL on to
 * WebviewActivity and closes the page.
 */
package net.veldedor.videodownloaderapp.setting

import android.os.Looper
import java.time.Duration
import android.webkit.WebView
import android.widget.TextView
import me.vd.lib.browser.webview.WebviewActivity
import net.veldedor.videodownloaderapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SimpleWebViewActivityTest {

    @Test
    fun loadsThePageBlocksNavigationAndJumpsToTheBrowser() {
        val host = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        SimpleWebViewActivity.start(host, "http://127.0.0.1:9/page", "Policy")
        // The test replays the intent that start() fired to build the activity, so the URL and
        // title checked below are the ones start() put into it.
        val started = shadowOf(host).nextStartedActivity
        val activity = Robolectric.buildActivity(SimpleWebViewActivity::class.java, started).setup().get()
        val web = activity.findViewById<WebView>(R.id.wv)
        assertEquals("http://127.0.0.1:9/page", shadowOf(web).lastLoadedUrl)
        assertEquals("Policy", activity.findViewById<TextView>(R.id.tv_title).text.toString())
        // True from shouldOverrideUrlLoading means the WebView does not load the link itself.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://127.0.0.1:9/other"))

        shadowOf(web).webChromeClient!!.onReceivedTitle(web, "Privacy")
        assertEquals("Privacy", activity.findViewById<TextView>(R.id.tv_title).text.toString())

        val bridge = shadowOf(web).getJavascriptInterface("AndroidJS") as SimpleWebViewActivity.JsBridge
        bridge.jumpUrl("http://127.0.0.1:9/next")
        // idleFor runs main-looper work that falls due within 200 ms, which the jump needs before
        // the page reports that it is finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, next.component!!.className)
    }
}
