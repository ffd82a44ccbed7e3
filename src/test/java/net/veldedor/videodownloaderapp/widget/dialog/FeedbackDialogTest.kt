/*
 * Shows FeedbackDialog over a FeedbackActivity, taps its send button and records each callback in
 * results. An error is tagged by whether it arrived on the main thread. With DrawerApiServer
 * running, the site URL given to the dialog is posted as the feedback content and success is
 * reported once. With the server stopped first, exactly one error is expected, delivered on the
 * main thread.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.os.Looper
import android.view.View
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.DrawerApiServer
import net.veldedor.videodownloaderapp.DrawerTests.idleUntil
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.setting.feedback.FeedbackActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedbackDialogTest {

    private val api = DrawerApiServer()
    private val results = mutableListOf<String>()

    @After
    fun stop() {
        // runCatching is used because the failure test has already stopped the server, and a
        // second stop may throw.
        runCatching { api.stop() }
    }

    private fun sendFromDialog() {
        val host = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val dialog = FeedbackDialog("https://site.example/v", host)
        dialog.callback = object : FeedbackDialog.FeedbackCallback {
            override fun onFeedbackSuccess() {
                results += "ok"
            }

            override fun onFeedbackError(msg: String) {
                results += if (Looper.myLooper() == Looper.getMainLooper()) "error" else "error off main"
            }
        }
        dialog.show(host.supportFragmentManager, "feedback")
        idleUntil("the sheet") { dialog.dialog?.isShowing == true }
        dialog.dialog!!.findViewById<View>(R.id.btnFeedback).performClick()
        idleUntil("the answer") { results.isNotEmpty() }
        // After the first answer, the 200 ms sleep and one more idle give a late second callback
        // time to arrive, so the tests would see a duplicate in results.
        Thread.sleep(200)
        idleUntil("the last answer") { true }
    }

    @Test
    fun reportsTheSitesUrlToTheServer() {
        sendFromDialog()
        assertEquals(listOf("ok"), results)
        assertTrue(api.feedback().single().contains("\"content\":\"https://site.example/v\""))
    }

    @Test
    fun reportsAFailedSendOnceOnTheMainThread() {
        api.stop()
        sendFromDialog()
        assertEquals(listOf("error"), results)
    }
}
