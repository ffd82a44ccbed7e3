/*
 * Boots the app from the splash screen to MainActivity's home tab against a fresh ApiStandIn, made
 * before and stopped after each test. Robolectric starts activities only when asked, so the intent
 * the splash started is taken from its shadow and used to build MainActivity, whose home fragment
 * is then polled until the server's sites appear.
 */
package net.veldedor.videodownloaderapp

import android.os.Looper
import net.veldedor.videodownloaderapp.base.SplashActivity
import net.veldedor.videodownloaderapp.home.HomeFragment
import net.veldedor.videodownloaderapp.model.home.HomeGridItemModel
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
import java.time.Duration

/** The app's start as Android does it: MyApplication, the splash screen, then the main screen. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private lateinit var server: ApiStandIn

    @Before
    fun startServer() {
        server = ApiStandIn()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun splashOpensMainWhoseHomeTabShowsTheServersSites() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric creates the manifest's application class, so the application here must be
        // MyApplication.
        assertTrue(app is MyApplication)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Moves the looper clock five seconds ahead so delayed work on the splash, including
        // starting the next screen, runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        val home = main.get().supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as HomeFragment
        var sites = emptyList<String?>()
        for (i in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            // The names of every grid item across all HomeGridItemModel rows, in order.
            sites = home.adapter!!.getListData().filterIsInstance<HomeGridItemModel>()
                .flatMap { it.listGridItem.orEmpty() }.map { it.name }
            if (sites.isNotEmpty()) break
            Thread.sleep(50)
        }
        // Names and order come from the server's stub data.
        assertEquals(listOf("TikTok", "Instagram", "WhatsApp", "Vimeo", "Dailymotion"), sites)
    }
}
