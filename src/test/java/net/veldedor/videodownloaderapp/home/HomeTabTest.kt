/*
 * Runs the home tab of MainActivity against a local ApiStandIn server, whose app_config.json
 * drives the sites, notices and import flow. startServer creates the server and marks its version
 * as ignored before each test, and stopServer shuts down whichever server api holds afterwards.
 * Tests that change the config call configWith before startHome, which builds MainActivity and
 * waits until the link box and the Dailymotion cell appear. siteView finds a cell by its label and
 * climbs to its clickable parent, while started and nextStartedActivity read the intents each
 * click fires, in the order they were fired.
 */
package net.veldedor.videodownloaderapp.home

import net.veldedor.videodownloaderapp.waitFor
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.adcolony.sdk.AdColony
import com.elrania.adlibrary.ad.strategy.VideoAdManager
import net.veldedor.videodownloaderapp.ApiStandIn
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.site.center.AllWebsiteActivity
import net.veldedor.videodownloaderapp.DrawerTests
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.home.adapter.HomeWebsiteAdapter
import net.veldedor.videodownloaderapp.home.search.parser.VideoUrlParser
import net.veldedor.videodownloaderapp.model.event.WebviewStateEvent
import net.veldedor.videodownloaderapp.model.home.HomeDiversionModel
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity
import net.veldedor.videodownloaderapp.update.UpdateDialogManager
import net.veldedor.videodownloaderapp.util.PermissionUtil
import net.veldedor.videodownloaderapp.whatsapp.WhatsAppActivity
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import tiktokserver.TikTokServer

/** The home tab's jobs, on the main screen over the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeTabTest {

    /**
     * It is lateinit and var because the fetch-error test stops the server and assigns a fresh one
     * mid-test.
     */
    private lateinit var api: ApiStandIn
    /**
     * A getter, so it always names the data folder of the current server.
     */
    private val data get() = api.data

    @Before
    fun startServer() {
        api = ApiStandIn()
        // The stand-in's version is the ignored one: no update dialog over the home tab.
        MmkvManager.getInstance().put("KEY_IGNORE_VERSION", 12)
        // Clears the record of an already shown dialog, so each test starts from the same state.
        UpdateDialogManager.clearShown()
    }

    @After
    fun stopServer() = api.stop()


    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The main screen with the home tab's sites shown. */
    private fun startHome(): Pair<MainActivity, HomeFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as HomeFragment
        // waitFor polls until both views exist; the assert fails if they never do.
        assertTrue(waitFor { main.findViewById<View?>(R.id.btn_link_download) != null && siteView(home, "Dailymotion") != null })
        return main to home
    }

    /** The clickable grid cell that shows [name]. */
    private fun siteView(home: HomeFragment, name: String): View? {
        // A depth-first search that returns the first tv_name TextView whose text equals name, or
        // null.
        fun find(v: View): View? = when {
            v is TextView && v.id == R.id.tv_name && v.text.toString() == name -> v
            v is ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        var view = find(home.requireView()) ?: return null
        // The label itself has no click listener, so the loop climbs through parents until one has
        // a listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        return view
    }

    /**
     * Pops the next recorded start, so each call sees only activities started since the last call;
     * it is null if there are none.
     */
    private fun started(main: MainActivity) = shadowOf(main).nextStartedActivity?.component?.className

    /** The stand-in's config with [sites] (JSON objects, each ending in a comma) first in the recommended list. */
    private fun configWith(sites: String, extra: String = "") {
        val config = File(data, "app_config.json")
        // A plain text replace: sites go right after the list's opening bracket, and extra goes
        // right before its key. For example, configWith("""{"name": "Gift"},""") turns
        // "recommendApp": [ into "recommendApp": [{"name": "Gift"}, ahead of the existing entries,
        // so the trailing comma keeps the JSON valid.
        config.writeText(config.readText().replace("\"recommendApp\": [", "$extra\"recommendApp\": [$sites"))
    }

    @Test
    fun recreatedHomeViewShowsItsRowsOnceAndStillHearsEvents() {
        val (main, home) = startHome()
        val rows = home.items.size
        // Detaching and attaching destroy and rebuild the fragment's view while the fragment
        // object stays the same.
        main.supportFragmentManager.beginTransaction().detach(home).commitNow()
        main.supportFragmentManager.beginTransaction().attach(home).commitNow()
        assertTrue(waitFor { siteView(home, "Dailymotion") != null })
        // The same row count shows that the rebuilt view did not add the rows a second time.
        assertEquals(rows, home.items.size)
        // The bus event still reaches the fragment after the rebuild; the false event that follows
        // puts the browser state back.
        EventBus.getDefault().post(WebviewStateEvent(true))
        idle()
        assertEquals(View.VISIBLE, home.requireView().findViewById<View>(R.id.fl_back_web_browser).visibility)
        EventBus.getDefault().post(WebviewStateEvent(false))
    }

    @Test
    fun siteCellsShowTheirOwnSitesAfterTheListChanges() {
        val (_, home) = startHome()
        fun grids(v: View): List<RecyclerView> = when {
            v is RecyclerView && v.adapter is HomeWebsiteAdapter -> listOf(v)
            v is ViewGroup -> (0 until v.childCount).flatMap { grids(v.getChildAt(it)) }
            else -> emptyList()
        }
        val grid = grids(home.requireView()).first()
        val adapter = grid.adapter as HomeWebsiteAdapter
        // Reversing the adapter's data and idling rebinds the cells, so row 0 must show the new
        // first item's name.
        adapter.replaceAll(adapter.listData.reversed())
        idle()
        val first = DrawerTests.row(grid, 0).findViewById<TextView>(R.id.tv_name).text.toString()
        assertEquals(adapter.listData[0].name, first)
    }

    @Test
    fun configFetchErrorShowsTheErrorViewAndRetryLoadsTheSites() {
        // With the server stopped before the activity starts, the config fetch fails and the error
        // view appears.
        api.stop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as HomeFragment
        val error = home.requireView().findViewById<View>(R.id.vgNetError)
        assertTrue(waitFor { error.visibility == View.VISIBLE })

        // The network is back.
        api = ApiStandIn()
        // The fresh server needs the same ignored version that startServer sets.
        MmkvManager.getInstance().put("KEY_IGNORE_VERSION", 12)
        home.requireView().findViewById<View>(R.id.btnRetry).performClick()
        assertTrue(waitFor { siteView(home, "Dailymotion") != null })
        // After the retry the sites load and the error view is hidden.
        assertEquals(View.GONE, error.visibility)
    }

    @Test
    fun linkBoxDownloadRefusesEmptyAndNonUrlsAndSendsOtherSitesToTheBrowser() {
        val (main, _) = startHome()
        val link = main.findViewById<EditText>(R.id.ed_tiktok_link_value)
        val download = main.findViewById<View>(R.id.btn_link_download)

        // An empty box shows the empty toast and starts nothing.
        download.performClick()
        assertEquals(main.getString(R.string.home_tiktok_link_parse_url_empty), ShadowToast.getTextOfLatestToast())

        link.setText("not a link")
        download.performClick()
        assertEquals(main.getString(R.string.home_tiktok_link_parse_url_error), ShadowToast.getTextOfLatestToast())

        // A valid URL that is not a TikTok link goes through a confirm dialog, then to the browser
        // with the URL in the intent extras.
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

        // Paste keeps only the URL from the clipboard text and drops the leading words.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "see https://vimeo.com/1"))
        main.findViewById<View>(R.id.btn_link_paste).performClick()
        assertEquals("https://vimeo.com/1", link.text.toString())
        val otherColour = link.currentTextColor
        link.setText("https://www.tiktok.com/@a/video/1")
        // A TikTok link gets a different text colour; clearing restores the non-TikTok colour.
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
        // The key reads back as false; true is only the default for an unset key.
        assertFalse(MmkvManager.getInstance().getBoolean("KEY_HOME_ANNOUNCE_VISIBILITY", true))
    }

    @Test
    fun headerButtonsOpenTheGuideAndTheOpenBrowser() {
        val (main, home) = startHome()
        // The question icon opens the guide page.
        home.requireView().findViewById<View>(R.id.ivHomeQuestion).performClick()
        assertEquals(SimpleWebViewActivity::class.java.name, started(main))

        val back = home.requireView().findViewById<View>(R.id.fl_back_web_browser)
        // The back-to-browser button follows WebviewStateEvent: it shows while a browser is open
        // and goes away after false.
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
        // Gives Vimeo a tutorial URL in the config before the screen loads it.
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

    @Test
    fun giftCountsDownFiveSecondsWhileARewardedVideoIsAskedFor() {
        configWith("""{"icon": "", "url": "TYPE_GIFT", "name": "Gift"},""")
        // A new VideoAdManager is set here and replaced again in finally, so ad state does not
        // carry between tests.
        VideoAdManager.Holder.instance = VideoAdManager()
        try {
            val (main, home) = startHome()
            // The log is cleared so the AdEventTracker check sees only this test's entries.
            ShadowLog.clear()
            // No video fills: the countdown runs alone and nothing is shown.
            siteView(home, "Gift")!!.performClick()
            val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            val count = popup.contentView.findViewById<TextView>(R.id.tvCountTime)
            idle()
            assertEquals("5s", count.text.toString())
            val start = System.nanoTime()
            var fourAt = -1L
            // Polls the real clock for up to 8 s while the popup shows. The countdown must read 4s
            // after about a second (700 to 1600 ms allowed) and close after about five (4500 to
            // 6500 ms), which leaves slack for the 20 ms sleeps and scheduling delay.
            while (popup.isShowing && System.nanoTime() - start < 8_000_000_000L) {
                idle()
                if (fourAt < 0 && count.text.toString() == "4s") fourAt = (System.nanoTime() - start) / 1_000_000
                Thread.sleep(20)
            }
            val closedAt = (System.nanoTime() - start) / 1_000_000
            assertTrue("4s at $fourAt ms", fourAt in 700..1600)
            assertTrue("closed at $closedAt ms", !popup.isShowing && closedAt in 4500..6500)
            // No tracker logs means no ad was shown while fills were off.
            assertTrue(ShadowLog.getLogsForTag("AdEventTracker").isEmpty())

            // A video fills: it plays over the countdown (the stand-in reports shown, reward, closed at once).
            AdColony.setFill(true)
            siteView(home, "Gift")!!.performClick()
            assertTrue(waitFor { ShadowLog.getLogsForTag("AdEventTracker").isNotEmpty() })
            // Once shown, the next video is loaded for the next gift.
            assertTrue(waitFor { VideoAdManager.getInstance().hasReadyVideo() })
            // The countdown popup is still up after the video.
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.isShowing)
        } finally {
            AdColony.setFill(false)
            VideoAdManager.Holder.instance = VideoAdManager()
        }
    }

    @Test
    fun siteCentreListsTheSitesAndOpensTheTappedOne() {
        configWith("""{"icon": "", "url": "web_site_center", "name": "All sites"},""")
        val (main, home) = startHome()
        siteView(home, "All sites")!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(AllWebsiteActivity::class.java.name, intent.component!!.className)
        val centre = Robolectric.buildActivity(AllWebsiteActivity::class.java, intent).setup().get()
        val list = centre.findViewById<RecyclerView>(R.id.rvWebsite)
        val names = (0 until list.adapter!!.itemCount).map {
            DrawerTests.row(list, it).findViewById<TextView>(R.id.tvWebsiteTitle).text.toString()
        }
        // The centre lists the recommended sites but not WhatsApp.
        assertFalse(names.contains("WhatsApp"))
        DrawerTests.row(list, names.indexOf("Vimeo")).performClick()
        // Tapping a site closes the centre and opens the browser on that site's URL.
        assertTrue(centre.isFinishing)
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, browser.component!!.className)
        assertTrue(browser.extras.toString().contains("https://vimeo.com"))
    }

    @Test
    fun diversionEntriesOpenTheImportFlowPage() {
        val url = "https://import.example/app"
        // The sites are empty, so only the importFlowConfig object is placed before recommendApp,
        // which enables every import-flow entry.
        configWith("", """"importFlowConfig": {"isEnable": true, "showAd": true, "url": "$url"}, """)
        val (main, home) = startHome()
        // Returns the URL of the next started ACTION_VIEW intent, or null when the next start is
        // anything else or there is none.
        fun opened() = shadowOf(main).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString
        // Home's entry asks first, in a dialog.
        val entry = home.requireView().findViewById<View>(R.id.flDiversion)
        assertEquals(View.VISIBLE, entry.visibility)
        entry.performClick()
        idle()
        val dialog = main.supportFragmentManager.findFragmentByTag("diversion_home_header") as androidx.fragment.app.DialogFragment
        dialog.requireDialog().findViewById<View>(R.id.btn_get).performClick()
        idle()
        assertEquals(url, opened())
        // Confirming opens the page and dismisses the dialog fragment.
        assertNull(main.supportFragmentManager.findFragmentByTag("diversion_home_header"))
        // The drawer row and the link box's icon open it at once.
        main.findViewById<View>(R.id.vgDiversion).performClick()
        assertEquals(url, opened())
        main.findViewById<View>(R.id.ivDiversionHomeHeader).performClick()
        assertEquals(url, opened())
        // So does the row that ends the list.
        val list = home.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The row is found by the position of the HomeDiversionModel item in home.items.
        DrawerTests.row(list, home.items.indexOfFirst { it is HomeDiversionModel }).performClick()
        assertEquals(url, opened())
    }

    @Test
    fun tiktokAppButtonOpensTheAppOrSaysItIsNotInstalled() {
        val (main, home) = startHome()
        val button = home.requireView().findViewById<View>(R.id.ivHomeIcon)
        // No app resolves the scheme yet, so the click shows a toast and starts nothing.
        button.performClick()
        assertEquals(main.getString(R.string.home_tiktok_app_not_install_toast), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)

        val app = Intent(Intent.ACTION_VIEW, Uri.parse("musically://"))
        shadowOf(main.packageManager).addResolveInfoForIntent(app, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.example.video"; name = "Main" }
        })
        button.performClick()
        assertEquals("musically://", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    fun tiktokLinkInTheBoxIsParsedAndItsVideoOffered() {
        val tiktok = TikTokServer(File("stubs/data/tiktok"))
        // Saves the parser's detail URL and points it at the local TikTok server; finally restores
        // it and stops the server.
        val detailApi = VideoUrlParser.detailApiUrl
        VideoUrlParser.detailApiUrl = tiktok.detailApiUrl()
        try {
            val (main, _) = startHome()
            main.findViewById<EditText>(R.id.ed_tiktok_link_value).setText(tiktok.shareUrl("user", "7100000000000000001"))
            main.findViewById<View>(R.id.btn_link_download).performClick()
            // The choice comes after the configured loading time (3 s by default) on the main looper's clock.
            assertTrue((0 until 40).any {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                Thread.sleep(50)
                main.supportFragmentManager.findFragmentByTag("video_chose") != null
            })
            // Once the choice shows, the analyze dialog is gone.
            assertNull(main.supportFragmentManager.findFragmentByTag("analyzeDialog"))
        } finally {
            tiktok.stop()
            VideoUrlParser.detailApiUrl = detailApi
        }
    }
}
