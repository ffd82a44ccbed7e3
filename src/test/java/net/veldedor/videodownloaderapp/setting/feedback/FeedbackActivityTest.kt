/*
 * Fills in FeedbackActivity's form and sends it through the menu icon, with DrawerApiServer
 * receiving the post. Each send() returns the title of the alert dialog it raised, or null when
 * none appeared. Bad input is therefore checked by which error title comes back: a malformed
 * email, blank content, or a second send inside the time limit.
 */
package net.veldedor.videodownloaderapp.setting.feedback

import android.view.View
import android.widget.EditText
import android.widget.TextView
import net.veldedor.videodownloaderapp.DrawerApiServer
import net.veldedor.videodownloaderapp.DrawerTests.idleUntil
import net.veldedor.videodownloaderapp.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {

    /**
     * One server per test instance; stop() shuts it down after each test.
     */
    private val api = DrawerApiServer()

    @After
    fun stop() = api.stop()

    private fun FeedbackActivity.send(): String? {
        // Clearing the latest dialog first makes a null result mean that this click raised no
        // dialog, rather than an older dialog being returned.
        ShadowDialog.reset()
        findViewById<View>(R.id.iv_menu).performClick()
        return ShadowDialog.getLatestDialog()?.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
    }

    @Test
    fun checksTheFormPostsTheFeedbackThenWaitsFiveMinutes() {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val email = activity.findViewById<EditText>(R.id.et_email)
        val content = activity.findViewById<EditText>(R.id.et_content)

        email.setText("not-an-email")
        email.requestFocus()
        // Moving focus away from the email field makes it check the address; a malformed one turns
        // its text color_FB4E20.
        content.requestFocus()
        assertEquals(activity.getColor(R.color.color_FB4E20), email.currentTextColor)
        assertEquals(activity.getString(R.string.feedback_error_email_format_title), activity.send())
        email.setText("me@mail.example")
        content.setText("   ")
        assertEquals(activity.getString(R.string.feedback_error_content_null_title), activity.send())

        content.setText("downloads stop")
        assertEquals(null, activity.send())
        val success = activity.findViewById<View>(R.id.inc_success)
        idleUntil("the success panel") { success.visibility == View.VISIBLE }
        val stored = api.feedback().single()
        assertTrue(stored, stored.contains("\"content\":\"downloads stop\""))
        // The stored post carries the content but not the email address.
        assertFalse(stored, stored.contains("me@mail.example"))

        // A second valid send right after the first hits the time limit, so the server still holds
        // only one post.
        assertEquals(activity.getString(R.string.feedback_error_time_limit_title), activity.send())
        assertEquals(1, api.feedback().size)
    }
}
