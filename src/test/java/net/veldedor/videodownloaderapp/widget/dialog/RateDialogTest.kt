/*
 * Shows RateDialog in a bare FragmentActivity, then taps a star and submits. Submit must stay
 * disabled until a star is chosen, and submitting stores KEY_HAS_RATE_US. Five stars then start
 * the store details page for the app's package, while three stars start nothing.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.ApiStandIn
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.widget.ScoreStarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RateDialogTest {

    private fun rate(stars: Int): FragmentActivity {
        ApiStandIn().stop()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val dialog = RateDialog()
        dialog.show(activity.supportFragmentManager, "rate")
        shadowOf(Looper.getMainLooper()).idle()
        val root = dialog.dialog!!.window!!.decorView
        val submit = root.findViewById<TextView>(R.id.tvSubmit)
        assertFalse(submit.isEnabled)
        // The star view is a ViewGroup whose children are the stars in order, so child stars - 1
        // is the star for that score; a score of 3 taps child 2.
        val starView = root.findViewById<ScoreStarView>(R.id.scoreStarView)
        (starView as ViewGroup).getChildAt(stars - 1).performClick()
        assertTrue(submit.isEnabled)
        submit.performClick()
        // Idling runs the work that the submit posted, so the stored flag and any started activity
        // are in place when they are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(MmkvManager.getInstance().getBoolean("KEY_HAS_RATE_US", false))
        return activity
    }

    @Test
    fun highScoreOpensTheStorePage() {
        val started = shadowOf(rate(5)).nextStartedActivity
        assertEquals("market://details?id=net.veldedor.videodownloaderapp", started.dataString)
    }

    @Test
    fun lowScoreOnlyThanks() {
        assertNull(shadowOf(rate(3)).nextStartedActivity)
    }
}
