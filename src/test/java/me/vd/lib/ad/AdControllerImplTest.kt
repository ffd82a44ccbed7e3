/*
 * Runs the ad controller's public entry points against network configurations set per provider
 * type, resetting the ad engine before and after each test. Each test initialises ads on a fresh
 * activity and starts a load-and-show call. It then drains the main looper so posted callbacks run
 * before the outcome is checked: listener events, the remembered video flag, a provider play
 * limit, and the daily player-ad count kept in MmkvManager.
 */
package me.vd.lib.ad

import android.app.Activity
import android.os.Looper
import com.adcolony.sdk.AdColony
import com.elrania.adlibrary.ad.strategy.RecordingAdListener
import com.elrania.adlibrary.ad.strategy.AdConfig
import com.elrania.adlibrary.ad.strategy.VideoAdManager
import com.elrania.adlibrary.ad.strategy.configureNetworks
import com.elrania.adlibrary.ad.strategy.resetAdEngine
import com.tencent.mmkv.MMKV
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.ad.api.IAdCallback
import me.vd.lib.ad.api.IAdCheck
import me.vd.lib.ad.api.IAdController
import me.vd.lib.ad.api.IAdInit
import me.vd.lib.ad.api.IAdInterstitialAdListener
import me.vd.lib.service.loader.ServiceLoader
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

@RunWith(RobolectricTestRunner::class)
class AdControllerImplTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        MMKV.initialize(app)
        resetAdEngine()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = resetAdEngine()

    /**
     * Ad callbacks are posted to the main looper; without idling it, the assertions would run
     * before any of them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * These are getters, so the loader is asked again on every use rather than once per test.
     */
    private val adInit get() = ServiceLoader.load(IAdInit::class.java)!!
    private val adController get() = ServiceLoader.load(IAdController::class.java)!!

    @Test
    fun splashInterstitialWithNoFillEndsInAllFailed() {
        configureNetworks(
            4 to ("app-e" to "zone-video-nofill"),
            1238 to ("app-e" to "zone-splash-nofill"),
            1241 to ("account-f" to "1201")
        )
        adInit.initAd(activity)
        idle()

        var allFailed = 0
        var shown = 0
        // No setFill(true) call precedes this load, and the listener is expected to report exactly
        // one all-failed and no showing.
        adController.loadAndPlayInterstitialAD(4004, object : IAdInterstitialAdListener {
            override fun onAdAllFailed() { allFailed++ }
            override fun onAdShowing() { shown++ }
        })
        idle()

        assertEquals(1, allFailed)
        assertEquals(0, shown)
    }

    @Test
    fun watchedRewardedVideoIsRememberedForTheAdCheck() {
        // Cleared first so the false checked after init cannot come from a value stored earlier.
        MmkvManager.getInstance().put("KEY_AD_HAS_PLAY_VIDEO_AD", false)
        configureNetworks(4 to ("app-e" to "zone-video-fill"))
        AdColony.setFill(true)
        val adCheck = ServiceLoader.load(IAdCheck::class.java)!!
        adInit.initAd(activity)
        idle()
        assertFalse(adCheck.hasPlayAdVideo())

        adController.loadAndPlayAD(activity)
        idle()

        assertTrue(adCheck.hasPlayAdVideo())
    }

    @Test
    fun videoPlayLimitStopsTheNextVideo() {
        configureNetworks(4 to ("app-e" to "zone-video-limit"))
        // A limit of one for provider type 4: the first loadAndPlayAD plays through showing,
        // complete and closed, and the second is refused and reported as allFailed.
        AdConfig.InstanceHolder.instance.adLimitsByProviderType["4"] = 1
        AdColony.setFill(true)
        adInit.initAd(activity)
        idle()
        val listener = RecordingAdListener()
        VideoAdManager.getInstance().setAdListener(listener)

        adController.loadAndPlayAD(activity)
        idle()
        adController.loadAndPlayAD(activity)
        idle()

        assertEquals(listOf("showing", "complete", "closed", "allFailed"), listener.shown())
    }

    @Test
    fun noWatermarkDownloadShowsAnInterstitialAndReportsItsClose() {
        configureNetworks(1238 to ("app-e" to "zone-watermark"))
        AdColony.setFill(true)
        adInit.initAd(activity)
        idle()
        val events = mutableListOf<String>()

        adController.loadAdFromWithoutWatermarkDownload(activity, 4007, 1, 1, 5, 2, object : IAdCallback {
            override fun notShowAd() { events += "notShown" }
            override fun onShowAdSuccess() { events += "success" }
            override fun onShowAdFailed() { events += "failed" }
            override fun onAdClose() { events += "close" }
        })
        idle()

        // notShown and failed must never be recorded, and success must come before close.
        assertEquals(listOf("success", "close"), events)
    }

    @Test
    fun firstPlayerAdOfANewDayStartsTheDailyCountAtOne() {
        configureNetworks(1238 to ("app-e" to "zone-player"))
        AdColony.setFill(true)
        adInit.initAd(activity)
        idle()
        // Stores a past date with a count of 2. The single player ad below must see the day
        // change, restart the count and count itself, leaving 1 rather than 3.
        MmkvManager.getInstance().put("KEY_AD_DATE_VIDEOPLAYER", "2000-01-01")
        MmkvManager.getInstance().put("KEY_AD_COUNT_VIDEOPLAYER", 2)

        adController.loadAdFromVideoPlayer(4007, 5, null)
        idle()

        assertEquals(1, MmkvManager.getInstance().getInt("KEY_AD_COUNT_VIDEOPLAYER"))
    }
}
