/*
 * Drives the splash screen and the native-ad page under Robolectric, with an ApiStandIn created
 * before each test and stopped after it. A test that fills the native ad leaves that fill in
 * place, so teardown clears it before the next test runs. Splash timing is checked on the paused
 * main looper by advancing its clock. The ad page is checked against real elapsed time instead, so
 * its skip and finish delays are measured in wall-clock milliseconds.
 */
package net.veldedor.videodownloaderapp.base

import android.os.Looper
import android.view.View
import net.veldedor.videodownloaderapp.ApiStandIn
import com.appnext.nativeads.NativeAd
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.util.PermissionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The splash screen's native-ad path and the page it opens. */
@RunWith(RobolectricTestRunner::class)
class SplashAdTest {

    private lateinit var api: ApiStandIn

    @Before
    fun startServer() {
        api = ApiStandIn()
    }

    @After
    fun stop() {
        // Resets all three ad fields to null so the next test starts from an unset fill.
        NativeAd.setFill(null, null, null)
        api.stop()
    }

    @Test
    fun filledNativeAdLeadsFromSplashToTheAdPage() {
        NativeAd.setFill("Cleaner", "Free space", "Install now")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Five seconds of looper time covers the splash delay; the splash must both start the ad
        // page and mark itself finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(ADActivity::class.java.name, shadowOf(splash.get()).nextStartedActivity.component!!.className)
        assertTrue(splash.get().isFinishing)
    }

    @Test
    fun splashLeftBeforeItsDelayOpensNothing() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // The activity is torn down before the looper is idled, so the delayed launch runs only
        // after the screen is gone and must start nothing.
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(null, shadowOf(splash.get()).nextStartedActivity)
    }

    @Test
    fun adPageShowsSkipAfterTwoSecondsAndOpensMainAfterFive() {
        NativeAd.setFill("Cleaner", "Free space", "Install now")
        val page = Robolectric.buildActivity(ADActivity::class.java).setup().get()
        val skip = page.findViewById<View>(R.id.tvSkip)
        val start = System.nanoTime()
        var skipShownAt = -1L
        // Idles the looper every 20 ms of real time until the page finishes or 8 s pass, and notes
        // when the skip view first turns visible. The accepted windows of 1500–2700 ms and
        // 4500–6500 ms leave room for that polling step and for scheduling slack around 2 s and 5
        // s.
        while (!page.isFinishing && System.nanoTime() - start < 8_000_000_000L) {
            shadowOf(Looper.getMainLooper()).idle()
            if (skipShownAt < 0 && skip.visibility == View.VISIBLE) skipShownAt = (System.nanoTime() - start) / 1_000_000
            Thread.sleep(20)
        }
        val finishedAt = (System.nanoTime() - start) / 1_000_000
        assertTrue("skip at $skipShownAt ms", skipShownAt in 1500..2700)
        assertTrue("main at $finishedAt ms", page.isFinishing && finishedAt in 4500..6500)
        assertEquals(MainActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // The shown ad is counted for the splash's choice between native page and interstitial.
        assertEquals(1, MmkvManager.getInstance().getInt("KEY_SHOW_NATIVE_AD_COUNT"))
    }
}
