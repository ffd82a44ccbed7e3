package net.veldedor.videodownloaderapp.home

import net.veldedor.videodownloaderapp.waitFor
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import net.veldedor.videodownloaderapp.ApiStandIn
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.browser.webview.WebviewActivity
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.event.WebviewStateEvent
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity
import net.veldedor.videodownloaderapp.update.UpdateDialogManager
import net.veldedor.videodownloaderapp.util.PermissionUtil
import net.veldedor.videodownloaderapp.whatsapp.WhatsAppActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The home tab's jobs, on the main screen over the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeTabTest {

    private lateinit var api: ApiStandIn
    private val data get() = api.data

    @Before
    fun startServer() {
        api = ApiStandIn()
        // The stand-in's version is the ignored one: no update dialog over the home tab.
        MmkvManager.getInstance().put("KEY_IGNORE_VERSION", 12)
        UpdateDialogManager.clearShown()
    }

    @After
    fun stopServer() = api.stop()


    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The main screen with the home tab's sites shown. */
    private fun startHome(): Pair<MainActivity, HomeFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as HomeFragment
        assertTrue(waitFor { main.findViewById<View?>(R.id.btn_link_download) != null && siteView(home, "Dailymotion") != null })
        return main to home
    }

    /** The clickable grid cell that shows [name]. */
    private fun siteView(home: HomeFragment, name: String): View? {
        fun find(v: View): View? = when {
            v is TextView && v.id == R.id.tv_name && v.text.toString() == name -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var view = find(home.requireView()) ?: return null
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    private fun started(main: MainActivity) = shadowOf(main).nextStartedActivity?.component?.className

    @Test
    fun configFetchErrorShowsTheErrorViewAndRetryLoadsTheSites() {
        api.stop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as HomeFragment
        val error = home.requireView().findViewById<View>(R.id.vgNetError)
        assertTrue(waitFor { error.visibility == View.VISIBLE })

        // The network is back.
        api = ApiStandIn()
        MmkvManager.getInstance().put("KEY_IGNORE_VERSION", 12)
        home.requireView().findViewById<View>(R.id.btnRetry).performClick()
        assertTrue(waitFor { siteView(home, "Dailymotion") != null })
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun linkBoxDownloadRefusesEmptyAndNonUrlsAndSendsOtherSitesToTheBrowser() {
        val (main, _) = startHome()
        val link = main.findViewById<EditText>(R.id.ed_tiktok_link_value)
        val download = main.findViewById<View>(R.id.btn_link_download)

        download.performClick()
        assertEquals(main.getString(R.string.home_tiktok_link_parse_url_empty), ShadowToast.getTextOfLatestToast())

        link.setText("not a link")
        download.performClick()
        assertEquals(main.getString(R.string.home_tiktok_link_parse_url_error), ShadowToast.getTextOfLatestToast())

        link.setText("https://vimeo.com/12345")
        download.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        dialog.findViewById<View>(R.id.tvConfirm).performClick()
        idle()
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, browser.component!!.className)
        assertTrue(browser.extras.toString().contains("https://vimeo.com/12345"))
    }

    @Test
    fun linkBoxPastesClearsAndColoursByTiktokness() {
        val (main, _) = startHome()
        val link = main.findViewById<EditText>(R.id.ed_tiktok_link_value)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
        main.findViewById<View>(R.id.btn_link_paste).performClick()
        assertEquals(main.getString(R.string.home_tiktok_link_parse_clipboard_empty), ShadowToast.getTextOfLatestToast())

        clipboard.setPrimaryClip(ClipData.newPlainText("", "see https://vimeo.com/1"))
        main.findViewById<View>(R.id.btn_link_paste).performClick()
        assertEquals("https://vimeo.com/1", link.text.toString())
        val otherColour = link.currentTextColor
        link.setText("https://www.tiktok.com/@a/video/1")
        assertTrue(otherColour != link.currentTextColor)
        val clear = main.findViewById<View>(R.id.icon_tiktok_link_clear)
        assertEquals(View.VISIBLE, clear.visibility)
        clear.performClick()
        assertEquals("", link.text.toString())
        assertEquals(otherColour, link.currentTextColor)
    }

    @Test
    fun closingTheNoticeIsStored() {
        val (main, _) = startHome()
        main.findViewById<View>(R.id.ivHomeClose).performClick()
        assertFalse(MmkvManager.getInstance().getBoolean("KEY_HOME_ANNOUNCE_VISIBILITY", true))
    }

    @Test
    fun headerButtonsOpenTheGuideAndTheOpenBrowser() {
        val (main, home) = startHome()
        home.requireView().findViewById<View>(R.id.ivHomeQuestion).performClick()
        assertEquals(SimpleWebViewActivity::class.java.name, started(main))

        val back = home.requireView().findViewById<View>(R.id.fl_back_web_browser)
        EventBus.getDefault().post(WebviewStateEvent(true))
        idle()
        assertEquals(View.VISIBLE, back.visibility)
        back.performClick()
        assertEquals(WebviewActivity::class.java.name, started(main))
        EventBus.getDefault().post(WebviewStateEvent(false))
        idle()
        assertEquals(View.GONE, back.visibility)
    }

    @Test
    fun recommendedSitesOpenByTheirRules() {
        val config = File(data, "app_config.json")
        config.writeText(config.readText().replace("\"name\": \"Vimeo\"",
            "\"name\": \"Vimeo\", \"containInstruction\": true, \"containInstructionUrl\": \"https://docs.example/Guide/Vimeo\""))
        val (main, home) = startHome()
        siteView(home, "WhatsApp")!!.performClick()
        assertEquals(WhatsAppActivity::class.java.name, started(main))
        // TikTok has a tutorial, but TikTok links go to the browser first.
        siteView(home, "TikTok")!!.performClick()
        assertEquals(WebviewActivity::class.java.name, started(main))
        // A site with a tutorial shows it on the first visit only.
        siteView(home, "Vimeo")!!.performClick()
        assertEquals(SimpleWebViewActivity::class.java.name, started(main))
        siteView(home, "Vimeo")!!.performClick()
        assertEquals(WebviewActivity::class.java.name, started(main))
    }
}
