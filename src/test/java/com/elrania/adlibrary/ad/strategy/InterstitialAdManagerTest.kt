/*
 * Runs InterstitialAdManager under Robolectric against configured networks and checks the events
 * its listener receives. Each test sets network ids through configureNetworks, resets the shared
 * singletons and the MMKV store, and builds an activity. It then drives loads and plays and drains
 * the main looper, so every posted callback has run before the asserts. Fill stays off unless a
 * test turns it on. The tests cover loads where no network fills, a timeout after a failed load, a
 * cached ad being played, and a per-network daily play limit.
 */
package com.elrania.adlibrary.ad.strategy

import android.app.Activity
import android.os.Looper
import android.util.SparseArray
import com.adcolony.sdk.AdColony
import com.tencent.mmkv.MMKV
import me.dt.libbase.mmkv.MmkvManager
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig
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
import java.time.Duration

/** Records the strategy events by name. */
class RecordingAdListener : AdListener {
    /**
     * Names are kept in arrival order, so tests can compare whole sequences.
     */
    val events = mutableListOf<String>()
    override fun onAdStartLoading(config: AdInstanceConfig?) { events += "start" }
    override fun onAdCached(config: AdInstanceConfig?) { events += "cached" }
    override fun onAdLoadError(config: AdInstanceConfig?) { events += "loadError" }
    override fun onAdAllFailed() { events += "allFailed" }
    override fun onAdShowing(config: AdInstanceConfig?) { events += "showing" }
    override fun onAdPlayError(config: AdInstanceConfig?) { events += "playError" }
    override fun onAdComplete(config: AdInstanceConfig?) { events += "complete" }
    override fun onAdClick(config: AdInstanceConfig?) { events += "click" }
    override fun onAdClosed(config: AdInstanceConfig?) { events += "closed" }
    /**
     * Keeps only showing and giving-up events, so the start and cached events of a play do not
     * affect the asserts.
     */
    fun shown() = events.filter { it == "showing" || it == "complete" || it == "closed" || it == "allFailed" }
}

/** Network ids as MyApplication fills them; each test uses its own zone so instances are new. */
fun configureNetworks(vararg ids: Pair<Int, Pair<String, String>>) {
    // Each argument maps a network id to a pair of placement ids. 1238 to ("app-e" to "zone-fill")
    // puts app-e under 1238 in placementIds and zone-fill under 1238 in defaultPlacementIds.
    AdConfig.placementIds = SparseArray<String>().apply { ids.forEach { put(it.first, it.second.first) } }
    AdConfig.defaultPlacementIds = SparseArray<String>().apply { ids.forEach { put(it.first, it.second.second) } }
}

/**
 * MmkvManager keeps the MMKV of the first test's Application; drop it so each test (and the
 * tests after these) use the store of their own Application.
 */
fun forgetCachedMmkv() {
    // Opens the private field by reflection and sets it to null on the shared instance.
    MmkvManager::class.java.getDeclaredField("mmkv").apply { isAccessible = true }.set(MmkvManager.getInstance(), null)
}

/**
 * Replaces both manager singletons and clears both limit maps, so no load, cache or count carries
 * over into another test. It also turns fill off.
 */
fun resetAdEngine() {
    forgetCachedMmkv()
    InterstitialAdManager.InstanceHolder.instance = InterstitialAdManager()
    VideoAdManager.Holder.instance = VideoAdManager()
    AdConfig.InstanceHolder.instance.adLimitsByProviderType.clear()
    AdConfig.InstanceHolder.instance.adLimitsByPlacementId.clear()
    AdColony.setFill(false)
}

@RunWith(RobolectricTestRunner::class)
class InterstitialAdManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private val listener = RecordingAdListener()

    @Before
    fun setUp() {
        // MMKV is initialised for this test's Application before the reset drops the previous
        // store.
        MMKV.initialize(app)
        resetAdEngine()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = resetAdEngine()

    /**
     * Runs every task already due on the main looper without moving the clock forward.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startManager(): InterstitialAdManager = InterstitialAdManager.getInstance().apply {
        init(activity, 0)
        setAdListener(listener)
    }

    @Test
    fun everyNetworkWithoutFillEndsEachLoadInAllFailed() {
        configureNetworks(1238 to ("app-e" to "zone-nofill"), 1241 to ("account-f" to "1101"))
        val manager = startManager()

        manager.loadAd(0)
        idle()
        // a second run without a new configuration must still go through both networks
        manager.loadAd(4004)
        idle()

        // Two loads over two networks: each network fails once per load, giving 2 × 2 = 4 load
        // errors, and each load ends in one allFailed.
        assertEquals(2, listener.events.count { it == "allFailed" })
        assertEquals(4, listener.events.count { it == "loadError" })
        assertFalse(manager.hasCachedAd())
    }

    @Test
    fun aLoadThatAlreadyFailedReportsNoTimeoutLater() {
        configureNetworks(1238 to ("app-e" to "zone-timeout"), 1241 to ("account-f" to "1103"))
        val manager = startManager()
        manager.loadAd(0)
        idle()
        assertEquals(2, listener.events.count { it == "loadError" })

        // Moves the virtual clock 2 seconds so any pending timeout fires. The count staying at 2
        // shows that a failed load reports nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, listener.events.count { it == "loadError" })
    }

    @Test
    fun filledAdIsCachedThenShownAndClosed() {
        configureNetworks(1238 to ("app-e" to "zone-fill"), 1241 to ("account-f" to "1102"))
        AdColony.setFill(true)
        val manager = startManager()

        manager.loadAd(0)
        idle()
        assertTrue(manager.hasCachedAd())
        // Only start and cached so far, since loading alone shows nothing.
        assertEquals(listOf("start", "cached"), listener.events)

        manager.loadAndPlay(4004)
        idle()
        assertEquals(listOf("showing", "complete", "closed"), listener.shown())
    }

    @Test
    fun dailyPlayLimitStopsTheNextPlayUntilTheNextDay() {
        configureNetworks(1238 to ("app-e" to "zone-limit"))
        // Allows one play per day for network type 1238.
        AdConfig.InstanceHolder.instance.adLimitsByProviderType["1238"] = 1
        AdColony.setFill(true)
        val manager = startManager()

        manager.loadAndPlay(4004)
        idle()
        assertEquals(listOf("showing", "complete", "closed"), listener.shown())

        listener.events.clear()
        manager.loadAndPlay(4004)
        idle()
        // The second play on the same day is refused, so it ends in allFailed.
        assertEquals(listOf("allFailed"), listener.shown())

        // the stored count belongs to an earlier day
        app.getSharedPreferences("sp_one_day_limit_times", 0).edit()
            .putString("1238ad_offer_install_day", "2000-01-01").commit()
        // Cleared so shown() reports only the third play, which succeeds because the stored day no
        // longer matches.
        listener.events.clear()
        manager.loadAndPlay(4004)
        idle()
        assertEquals(listOf("showing", "complete", "closed"), listener.shown())
    }
}
