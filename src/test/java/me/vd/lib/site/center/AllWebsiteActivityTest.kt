/*
 * Starts AllWebsiteActivity the way a caller would, with site settings placed on AppConfig's
 * shared instance, and builds the screen from the intent Robolectric recorded. It checks which
 * sites are listed, that the settings icon is hidden, and that tapping a row hands the site to the
 * SiteCenterCallback and finishes the screen.
 */
package me.vd.lib.site.center

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.R
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.site.center.callback.SiteCenterCallback
import me.vd.lib.site.center.model.HomeWebsiteModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AllWebsiteActivityTest {

    @After
    fun tearDown() = BrowserTestSupport.resetHost()

    @Test
    fun tappedSiteGoesToTheCallbackAndTheScreenCloses() {
        // MMKV has to be initialised before the activity starts.
        MMKV.initialize(RuntimeEnvironment.getApplication())
        AppConfig.getInstance().localSettingCallback = BrowserTestSupport.Settings(
            sites = listOf(WebSiteModel(null, "", "empty"), WebSiteModel(null, " https://a.test/ ", "A"), WebSiteModel(null, "https://b.test/", "B"))
        )
        val opened = ArrayList<HomeWebsiteModel?>()
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        AllWebsiteActivity.startActivity(caller, false, object : SiteCenterCallback {
            override fun openUrl(website: HomeWebsiteModel?) { opened += website }
            override fun gotoSettingPage(activity: Activity?) {}
        })
        // Robolectric records the start instead of launching it, so the intent is taken from the
        // caller's shadow and used to build the screen.
        val controller = Robolectric.buildActivity(AllWebsiteActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        val list = controller.get().findViewById<RecyclerView>(R.id.rvWebsite)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals(View.GONE, controller.get().findViewById<View>(R.id.ivSetting).visibility)

        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Row 1 is B; the callback receives name B and its url exactly as given.
        assertEquals(listOf(HomeWebsiteModel("B", "https://b.test/")), opened)
        assertTrue(controller.get().isFinishing)
    }
}
