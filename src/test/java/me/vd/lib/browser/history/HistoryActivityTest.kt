/*
 * Covers the browsing history screen for user 7 against an in-memory app database. One test
 * records a visit through the browser, opens history from the browser menu and clears it all. The
 * other seeds rows directly and checks ordering, day headers and per-row deletion, and that
 * another user's rows stay. Background work fills the views, so every check on the list first
 * waits for the adapter's item count.
 */
package me.vd.lib.browser.history

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import me.vd.lib.browser.BrowserTestSupport
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.browser.R
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.webview.WebviewActivity
import net.veldedor.videodownloaderapp.model.db.VDDataBase
import net.veldedor.videodownloaderapp.model.history.History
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
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var db: VDDataBase

    @Before
    fun setUp() {
        MMKV.initialize(app)
        BrowserTestSupport.resetHost()
        // History rows are stored and read by user id, so settings user 7 decides which rows this
        // screen lists.
        AppConfig.getInstance().localSettingCallback = BrowserTestSupport.Settings(userId = 7L)
        db = BrowserTestSupport.newAppDatabase(app)
    }

    @After
    fun tearDown() = BrowserTestSupport.resetHost()

    private fun rows(activity: HistoryActivity) = activity.findViewById<RecyclerView>(R.id.rv_history)

    @Test
    fun historyListsAVisitedPageAndClearAllEmptiesIt() {
        val browser = Robolectric.buildActivity(
            WebviewActivity::class.java, WebviewActivity.getIntent(app, "https://site.test/a")
        ).setup().get()
        // Fires the WebViewClient's page-finished hook by hand, since no page actually loads; the
        // visit is then written in the background, hence the wait.
        shadowOf(browser.mWebView).webViewClient.onPageFinished(browser.mWebView, "https://site.test/a")
        waitUntil("history stored") { db.browserHistoryDao().getAllHistory(7L).size == 1 }

        // the browser's menu opens the history screen
        browser.findViewById<View>(R.id.ivMenu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.vgWebviewHistory).performClick()
        // The menu item starts HistoryActivity, and the intent it used is replayed here to build
        // that activity.
        val intent = shadowOf(browser).nextStartedActivity
        val history = Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()
        waitUntil("history listed") { rows(history).adapter!!.itemCount == 1 }
        val row = rows(history).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("https://site.test/a", row.findViewById<TextView>(R.id.tv_url).text.toString())

        history.findViewById<View>(R.id.tv_clear_history).performClick()
        waitUntil("history cleared") { rows(history).adapter!!.itemCount == 0 }
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.ll_no_data).visibility)
        assertTrue(db.browserHistoryDao().getAllHistory(7L).isEmpty())
    }

    @Test
    fun entriesOfOneDayShareAHeaderAndDeletingTheLastShowsNoData() {
        val now = System.currentTimeMillis()
        val day = 24 * 60 * 60 * 1000L
        // Three days back lands on a separate day from the other two rows, which are one second
        // apart.
        db.browserHistoryDao().insertHistory(History(uid = 7L, url = "https://old.test/", title = "old", time = now - 3 * day))
        db.browserHistoryDao().insertHistory(History(uid = 7L, url = "https://b.test/", title = "b", time = now - 1000))
        db.browserHistoryDao().insertHistory(History(uid = 7L, url = "https://c.test/", title = "c", time = now))
        // This row belongs to user 8, so it must never appear in user 7's list or be removed by
        // its deletes.
        db.browserHistoryDao().insertHistory(History(uid = 8L, url = "https://other-user.test/", time = now))

        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        waitUntil("history listed") { rows(history).adapter!!.itemCount == 3 }
        val urls = (0..2).map { rows(history).findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf("https://c.test/", "https://b.test/", "https://old.test/"),
            urls.map { it.findViewById<TextView>(R.id.tv_url).text.toString() })
        // Newest first, with the time header shown only on the first row of each day: c opens
        // today, b shares that day and hides its header, and old opens its own day.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE),
            urls.map { it.findViewById<View>(R.id.tv_time).visibility })

        for (expected in 2 downTo 0) {
            // Always deletes the row now at position 0, waiting for the count to drop to 2, then
            // 1, then 0 before the next click.
            rows(history).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.iv_delete).performClick()
            waitUntil("row deleted") { rows(history).adapter!!.itemCount == expected }
        }
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.ll_no_data).visibility)
        assertEquals(listOf("https://other-user.test/"), db.browserHistoryDao().getAllHistory(8L).map { it.url })
        assertTrue(db.browserHistoryDao().getAllHistory(7L).isEmpty())
    }
}
