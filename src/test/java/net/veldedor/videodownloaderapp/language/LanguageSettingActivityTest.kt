/*
 * Tests LanguageSettingActivity by seeding "en" as the saved language, picking rows and pressing
 * confirm. They then check the value stored in MMKV, the locale applied to the activity's
 * configuration, and a relaunch of SplashActivity with FLAG_ACTIVITY_CLEAR_TASK. Confirm ends by
 * exiting the process, so each press runs under NoExit, which turns the exit into a
 * SecurityException. The test swallows that exception and always removes the security manager in
 * finally. The expected row positions assume the adapter's fixed order of 12 languages.
 */
package net.veldedor.videodownloaderapp.language

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.DrawerTests.row
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.Permission

@RunWith(RobolectricTestRunner::class)
class LanguageSettingActivityTest {

    /** Turns the screen's process exit into an exception the test can catch. */
    private class NoExit : SecurityManager() {
        /**
         * Left empty so that every permission check passes and only the exit is intercepted.
         */
        override fun checkPermission(perm: Permission?) {}
        /**
         * Runtime.exit consults this before halting; throwing here aborts the exit and unwinds
         * back to performClick's caller.
         */
        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    }

    @Test
    fun confirmSavesThePickedLanguageAndRelaunches() {
        // With "en" saved, row 0 is the current language, so clicking it must leave confirm
        // disabled.
        MmkvManager.getInstance().put("KEY_LANGUAGE_SELECTED", "en")
        val activity = Robolectric.buildActivity(LanguageSettingActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_language)
        val confirm = activity.findViewById<TextView>(R.id.btn_title_menu)
        assertEquals(12, list.adapter!!.itemCount)

        row(list, 0).performClick() // the current language: nothing changes
        assertFalse(confirm.isEnabled)
        row(list, 2).performClick() // "fr"
        assertTrue(confirm.isEnabled)

        System.setSecurityManager(NoExit())
        try {
            confirm.performClick()
        } catch (e: SecurityException) {
        } finally {
            // Cleared even when no exception was thrown, so later code in the JVM can exit
            // normally.
            System.setSecurityManager(null)
        }
        assertEquals("fr", MmkvManager.getInstance().getString("KEY_LANGUAGE_SELECTED", ""))
        assertEquals("fr", activity.resources.configuration.locales[0].language)
        // Pops the oldest intent recorded by the shadow application; the confirm click is the only
        // start expected here.
        val relaunch = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, relaunch.component!!.className)
        assertTrue(relaunch.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun arabicBengaliAndUrduApplyTheirOwnLocales() {
        // Each pair is a row position and its expected language code; every round reseeds "en" and
        // builds a fresh activity so one pick cannot carry into the next.
        for ((position, language) in listOf(1 to "ar", 3 to "bn", 10 to "ur")) {
            MmkvManager.getInstance().put("KEY_LANGUAGE_SELECTED", "en")
            val activity = Robolectric.buildActivity(LanguageSettingActivity::class.java).setup().get()
            row(activity.findViewById(R.id.rv_language), position).performClick()
            System.setSecurityManager(NoExit())
            try {
                activity.findViewById<TextView>(R.id.btn_title_menu).performClick()
            } catch (e: SecurityException) {
            } finally {
                System.setSecurityManager(null)
            }
            assertEquals(language, activity.resources.configuration.locales[0].language)
        }
    }
}
