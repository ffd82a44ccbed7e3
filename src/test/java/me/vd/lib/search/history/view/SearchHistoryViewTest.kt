/*
 * Exercises SearchHistoryView inside a real AppCompatActivity: two searches are stored for user 7
 * through the view's Room database, shown in its list, then removed through the delete-all dialog.
 * The recording SearchHistoryCallback appends each callback to calls as a string, so the test can
 * check which callbacks fired and in what order. Database reads go through offMain to keep Room's
 * blocking queries off the main thread, and waitUntil polls until background writes and list
 * updates land.
 */
package me.vd.lib.search.history.view

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import me.vd.lib.browser.BrowserTestSupport.offMain
import me.vd.lib.browser.BrowserTestSupport.waitUntil
import me.vd.lib.search.history.R
import me.vd.lib.search.history.SearchHistoryCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SearchHistoryViewTest {

    private val calls = ArrayList<String>()

    private val callback = object : SearchHistoryCallback {
        override fun onSearch(content: String?, position: Int) { calls += "search:$content" }
        override fun onClickDialogCancel() { calls += "dialogCancel" }
        override fun onClickCancel() { calls += "editCancel" }
        override fun onClickDialogDelete() { calls += "dialogDelete" }
        override fun onClickItemDelete(content: String) { calls += "itemDelete:$content" }
        override fun onDeleteHistory() { calls += "edit" }
        override fun onDeleteAllHistory() { calls += "allDeleted" }
    }

    /**
     * Zero while the list has no adapter yet, so waitUntil can poll before setView has run.
     */
    private fun count(view: SearchHistoryView) =
        view.findViewById<RecyclerView>(R.id.flSearchHistories).adapter?.itemCount ?: 0

    /**
     * Buttons of the newest dialog Robolectric has recorded, which is the one the last click
     * opened.
     */
    private fun button(which: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which)

    @Test
    fun deleteAllDialogReportsItsOwnButtonsAndEmptiesTheHistory() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = SearchHistoryView(activity)
        activity.setContentView(view)
        view.setUserId(7L)
        view.setCallback(callback)
        view.addSearchHistory("first")
        waitUntil("first stored") { offMain { view.db!!.searchHistoryDao().getAll(7L) }.size == 1 }
        // Keeps the two additions apart in time; the expected order below puts the later one
        // first.
        Thread.sleep(5)
        view.addSearchHistory("second")
        waitUntil("stored") { offMain { view.db!!.searchHistoryDao().getAll(7L) }.size == 2 }
        view.setView()
        waitUntil("shown") { count(view) == 2 }
        // Newest first, each entry followed by three spaces.
        assertEquals("second   first   ", view.findViewById<TextView>(R.id.historyContentTv).text.toString())

        // The trash icon reports onDeleteHistory, recorded as edit; the delete text then opens the
        // confirm dialog.
        view.findViewById<View>(R.id.garbageHistoryIv).performClick()
        view.findViewById<View>(R.id.deleteHistoryTv).performClick()
        button(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Exactly edit then dialogCancel; cancelling deletes nothing, so both rows remain.
        waitUntil("cancel reported") { calls.size == 2 }
        assertEquals(listOf("edit", "dialogCancel"), calls)
        assertEquals(2, offMain { view.db!!.searchHistoryDao().getAll(7L) }.size)

        view.findViewById<View>(R.id.deleteHistoryTv).performClick()
        // The positive button reports dialogDelete, then allDeleted once the rows are gone, and
        // the history container is hidden.
        button(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("all deleted") { calls.contains("allDeleted") }
        waitUntil("hidden") { view.findViewById<View>(R.id.searchHistoryContainer).visibility == View.GONE }
        assertTrue(calls.contains("dialogDelete"))
        assertTrue(offMain { view.db!!.searchHistoryDao().getAll(7L) }.isEmpty())
    }
}
