/*
 * Checks under Robolectric how native ads reach NativeAdBannerView through the ad center manager.
 * Recorder turns each callback into a string, adding the ad's title and offer type where given, so
 * tests can compare whole sequences. The first test preloads with fill on, then turns fill off and
 * expects a banner with the same placement and view type to show the preloaded ad. The second
 * expects a banner with neither a cache nor fill to report one failure and stay empty.
 */
package me.dt.nativeadlibary.manager

import android.app.Activity
import android.os.Looper
import android.view.View
import com.appnext.nativeads.NativeAd
import me.dt.nativeadlibary.ad.AdCallbackListener
import me.dt.nativeadlibary.ad.ErrorMsg
import me.dt.nativeadlibary.ad.OfferType
import me.dt.nativeadlibary.ad.data.BaseNativeAdData
import me.dt.nativeadlibary.view.NativeAdBannerView
import me.vd.lib.ad.ADManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdCenterManagerTest {
    private lateinit var activity: Activity

    private class Recorder : AdCallbackListener {
        val events = mutableListOf<String>()
        override fun onImpression(adType: Int) { events += "impression" }
        override fun onLoadNoCacheFailed(errorMsg: ErrorMsg<*>?) { events += "noCache" }
        override fun onLoadSuccess(adData: BaseNativeAdData?, view: View?) { events += "shown:${adData?.title}" }
        override fun onLoadSuccess(adData: BaseNativeAdData?) { events += "loaded:${adData?.title}:${adData?.offerType}" }
        override fun onLoadFailed(errorMsg: ErrorMsg<*>?) { events += "failed" }
        override fun onClick(adType: Int, actionInstall: Boolean) { events += "click" }
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // ADManager is initialised with the test Application before any preload or banner asks it
        // for a manager.
        ADManager.getInstance().init(RuntimeEnvironment.getApplication(), "US", false)
    }

    @After
    fun tearDown() = NativeAd.setFill(null, null, null)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun preloadedAdIsShownByTheBannerOfItsPosition() {
        NativeAd.setFill("Cleaner", "Free space", "Install now")
        val preload = Recorder()
        // The banner below uses the same placement 4004 and view type 4.
        ADManager.getInstance().getAdCenterManager()!!.preloadAd(activity, 4004, 4, preload)
        idle()
        assertEquals(listOf("loaded:Cleaner:${OfferType.OFFER_TYPE_INSTALL}"), preload.events)

        // no further fill: the banner can only show the preloaded ad
        NativeAd.setFill(null, null, null)
        val banner = NativeAdBannerView(activity, null)
        activity.setContentView(banner)
        val shown = Recorder()
        banner.setPlacement(4004)
        banner.setAdViewType(4)
        banner.setAdCallbackListener(shown)
        banner.loadAd()
        idle()

        // The banner reports the load and then the shown ad, and holds exactly one child.
        assertEquals(listOf("loaded:Cleaner:${OfferType.OFFER_TYPE_INSTALL}", "shown:Cleaner"), shown.events)
        assertEquals(1, banner.childCount)
    }

    @Test
    fun bannerWithoutCacheOrFillReportsFailure() {
        val banner = NativeAdBannerView(activity, null)
        val events = Recorder()
        banner.setPlacement(4006)
        banner.setAdViewType(9)
        banner.setAdCallbackListener(events)
        banner.loadAd()
        idle()

        // Placement 4006 was never preloaded and fill is off, so only a failure is reported and
        // nothing is added.
        assertEquals(listOf("failed"), events.events)
        assertEquals(0, banner.childCount)
    }
}
