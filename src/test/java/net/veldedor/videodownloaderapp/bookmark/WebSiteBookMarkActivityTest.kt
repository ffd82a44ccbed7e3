/*
 * Checks the website bookmark screen against the app database. Setup stores user id 7 and one
 * bookmark each for users 7 and 8, so only the current user's bookmark should be listed. Each test
 * builds the activity and waits through idleUntil for the adapter to fill, since loading is
 * asynchronous. It then taps a row, the row menu or the edit form, and checks both the views and
 * the stored rows, which are read off the main thread through offMain.
 */
package net.veldedor.videodownloaderapp.bookmark

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.browser.webview.WebviewActivity
import net.veldedor.videodownloaderapp.DrawerTests.idleUntil
import net.veldedor.videodownloaderapp.DrawerTests.offMain
import net.veldedor.videodownloaderapp.DrawerTests.row
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.bookmark.edit.WebSiteBookMarkEditActivity
import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import androidx.recyclerview.widget.RecyclerView

@RunWith(RobolectricTestRunner::class)
class WebSiteBookMarkActivityTest {

    /**
     * A getter, so each use fetches the DAO from the current application instance instead of
     * holding one object across tests.
     */
    private val dao get() = MyApplication.getInstance().database.bookMarkDao()

    @Before
    fun user() {
        // The listed bookmarks must match this stored id; the bookmark for 8 is the control row
        // that must never appear.
        MmkvManager.getInstance().put("KEY_USER_ID", 7L)
        runBlocking {
            dao.insertBookMark(BookMark(7, "https://m.example.com/a", "Mine"))
            dao.insertBookMark(BookMark(8, "https://other.example/b", "Theirs"))
        }
    }

    private fun open(): Pair<WebSiteBookMarkActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(WebSiteBookMarkActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_bookmarks)
        // Waiting for exactly one item also shows that user 8's bookmark was left out.
        idleUntil("the bookmark list") { list.adapter!!.itemCount == 1 }
        return activity to list
    }

    @Test
    fun listsTheUsersBookmarksAndTapOpensTheBrowser() {
        val (activity, list) = open()
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.ll_no_data).visibility)
        val item = row(list, 0)
        assertEquals("Mine", item.findViewById<TextView>(R.id.tv_name).text.toString())

        item.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebviewActivity::class.java.name, next.component!!.className)
        // The URL is looked for under any extra key, so the check does not depend on which key
        // name the browser reads.
        assertTrue(next.extras!!.keySet().any { next.extras!!.get(it) == "https://m.example.com/a" })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aBookmarkWithoutSchemeIsListedUnderItsAddress() {
        // A bookmark without a scheme must still show next to the setup's one, giving two rows;
        // their order is not fixed, so the names are compared as a set.
        runBlocking { dao.insertBookMark(BookMark(7, "m.example.com/no-scheme", "Bare")) }
        val activity = Robolectric.buildActivity(WebSiteBookMarkActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv_bookmarks)
        idleUntil("both bookmarks") { list.adapter!!.itemCount == 2 }
        assertEquals(setOf("Mine", "Bare"), (0..1).map { row(list, it).findViewById<TextView>(R.id.tv_name).text.toString() }.toSet())
    }

    @Test
    fun recreatedScreenHoldsOneBookmarkList() {
        val screen = Robolectric.buildActivity(WebSiteBookMarkActivity::class.java).setup()
        // Recreation restores fragments from saved state; a count of one shows that the activity
        // does not add a second list fragment on top of the restored one.
        screen.recreate()
        assertEquals(1, screen.get().supportFragmentManager.fragments.count { it is WebSiteBookMarkFragment })
    }

    @Test
    fun rowMenuEditsAndDeletes() {
        val (activity, list) = open()
        row(list, 0).findViewById<View>(R.id.iv_menu).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.ll_edit).performClick()
        val edit = Robolectric.buildActivity(WebSiteBookMarkEditActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup().get()
        // The edit form is read by position: two text fields for the name and the URL, then the
        // save control at index 2.
        val form = edit.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as LinearLayout
        (form.getChildAt(0) as EditText).setText("Renamed")
        (form.getChildAt(1) as EditText).setText("https://m.example.com/b")
        form.getChildAt(2).performClick()
        idleUntil("the edit to be saved") { edit.isFinishing }
        // The stored row is replaced rather than added beside the old one, so user 7 holds exactly
        // the renamed bookmark.
        assertEquals(listOf(BookMark(7, "https://m.example.com/b", "Renamed")), offMain { dao.getBookMarks(7) })
        idleUntil("the renamed row") {
            row(list, 0).findViewById<TextView>(R.id.tv_name).text.toString() == "Renamed"
        }

        row(list, 0).findViewById<View>(R.id.iv_menu).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.ll_delete).performClick()
        // Deleting the only row must bring up the empty panel; the check on user 8 afterwards
        // shows that deletion touched only the tapped bookmark.
        idleUntil("the empty panel") {
            activity.findViewById<LinearLayout>(R.id.ll_no_data).visibility == View.VISIBLE
        }
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(emptyList<BookMark>(), offMain { dao.getBookMarks(7) })
        assertEquals(1, offMain { dao.getBookMarks(8) }.size)
    }
}
