/*
 * Builds SettingActivity under Robolectric and checks its first two list rows. Row 0 shows the
 * download location that StorageManager reports, and clicking it opens a dialog whose message
 * repeats that location. Row 1 starts SimpleWebViewActivity with the privacy page URL in its
 * "extra_url" extra.
 */
package net.veldedor.videodownloaderapp.setting

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.godap.lib.storage.StorageManager
import net.veldedor.videodownloaderapp.DrawerTests.row
import net.veldedor.videodownloaderapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {

    @Test
    fun downloadLocationRowShowsItsDialogAndPrivacyRowOpensTheWebPage() {
        val activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // Rows are addressed by position in the rv_language list, so reordering the settings rows
        // breaks these checks.
        val list = activity.findViewById<RecyclerView>(R.id.rv_language)
        val location = StorageManager.getInstance().getDownloadLocation()
        assertEquals(location, row(list, 0).findViewById<TextView>(R.id.tv_content).text.toString())

        row(list, 0).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(location, dialog.findViewById<TextView>(android.R.id.message).text.toString())

        row(list, 1).performClick()
        // Robolectric records started activities instead of launching them, so nextStartedActivity
        // returns the intent that the click fired.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SimpleWebViewActivity::class.java.name, next.component!!.className)
        assertEquals("https://docs.example/Guide/PrivacyPolicy", next.getStringExtra("extra_url"))
    }
}
