/*
 * Exercises the browsing-history screen for one signed-in user. Rows are written straight into the
 * history dao off the main thread, and then the activity is built. After each load, delete or
 * clear, idleUntil polls until the list reaches the expected count. The dao is then read again to
 * check what is stored, not just what is shown.
 */
package net.veldedor.videodownloaderapp.history

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.browser.webview.WebviewActivity
import net.veldedor.videodownloaderapp.DrawerTests.idleUntil
import net.veldedor.videodownloaderapp.DrawerTests.offMain
import net.veldedor.videodownloaderapp.DrawerTests.row
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.history.History
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebSiteHistoryActivityTest {

    private val dao get() = MyApplication.getInstance().database.browserHistoryDao()
    /**
     * Milliseconds per day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun showsTheLastWeekByDayDeletesOneOpensOneAndClearsAll() {
        // The screen reads the user id from MMKV, so only uid 7 rows belong to this user.
        MmkvManager.getInstance().put("KEY_USER_ID", 7L)
        val now = System.currentTimeMillis()
        offMain {
            // There are four rows: today and yesterday for user 7, one for user 7 eight days back,
            // and one for user 8. Only the first two fall in user 7's last week, so the list shows
            // two.
            dao.insertHistory(History(uid = 7, url = "https://a.example/", title = "A", time = now))
            dao.insertHistory(History(uid = 7, url = "https://b.example/", title = "B", time = now - day))
            dao.insertHistory(History(uid = 7, url = "https://old.example/", title = "Old", time = now - 8 * day))
            dao.insertHistory(History(uid = 8, url = "https://c.example/", title = "C", time = now))
        }
        val activity = Robolectric.buildActivity(WebSiteHistoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_history)
        idleUntil("the history list") { list.adapter!!.itemCount == 2 }

        assertEquals("A", row(list, 0).findViewById<TextView>(R.id.tv_title).text.toString())
        assertTrue(row(list, 0).findViewById<TextView>(R.id.tv_time).text.startsWith("Today - "))
        assertTrue(row(list, 1).findViewById<TextView>(R.id.tv_time).text.startsWith("Yesterday - "))

        row(list, 1).findViewById<View>(R.id.iv_delete).performClick()
        idleUntil("the deleted row") { list.adapter!!.itemCount == 1 }
        // Deleting the visible "B" row removes it from storage; "Old" stays stored even though it
        // is never shown.
        assertEquals(listOf("A", "Old"), offMain { dao.getAllHistory(7) }.map { it.title!! }.sorted())

        // Opening a row starts the browser and closes the history screen.
        row(list, 0).performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, browser.component!!.className)
        assertTrue(activity.isFinishing)

        // Clearing shows the empty panel and removes only user 7's rows; user 8's row survives.
        activity.findViewById<View>(R.id.tv_clear_history).performClick()
        idleUntil("the empty panel") {
            activity.findViewById<LinearLayout>(R.id.ll_no_data).visibility == View.VISIBLE
        }
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(0, offMain { dao.getAllHistory(7) }.size)
        assertEquals(1, offMain { dao.getAllHistory(8) }.size)
    }

    @Test
    fun olderDaysHaveNoTodayOrYesterdayLabel() {
        // Three days back is past yesterday, so the label must use neither word.
        val label = HistoryHelper.formatRelativeTime(System.currentTimeMillis() - 3 * day)
        assertTrue(label, !label.startsWith("Today") && !label.startsWith("Yesterday"))
    }
}
