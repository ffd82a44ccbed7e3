/*
 * Shows the current user's browsing history as a vertical list. On create, it fetches the entries
 * on the IO dispatcher and hands them to the adapter on the main thread. If nothing comes back, it
 * shows the empty placeholder instead. Clearing deletes every entry through the repository before
 * emptying the adapter. Single deletes happen inside the adapter, which calls back here so the
 * placeholder appears once the last row is gone.
 */
package me.vd.lib.browser.history

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.lib_browser_activity_history.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.browser.R
import me.vd.lib.browser.base.BaseActivity
import me.vd.lib.browser.history.model.History
import me.vd.lib.browser.model.repository.WebBrowserRepository
import me.vd.lib.browser.user.UserManager

/**
 * 历史记录
 */
class HistoryActivity : BaseActivity() {

    /**
     * Assigned in onCreate before the listener or either coroutine can read it, which is why the
     * listener dereferences it with !!.
     */
    var mAdapter: HistoryAdapter? = null

    companion object {
        fun startActivity(context: Context) {
            context.startActivity(Intent(context, HistoryActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.lib_browser_activity_history)

        tv_title.setText(R.string.history)
        iv_close.setOnClickListener { finish() }
        tv_clear_history.setOnClickListener { clearHistory() }
        tv_content.setText(R.string.history_no_data)
        rv_history.layoutManager = LinearLayoutManager(rv_history.context, RecyclerView.VERTICAL, false)
        // Starts with no items; the rows arrive later from the loading coroutine.
        mAdapter = HistoryAdapter(context = rv_history.context)
        mAdapter!!.onHistoryDeleteListener = object : HistoryAdapter.HistoryDeleteListener {
            override fun onHistoryDelete(history: History) {
                // The adapter removes the row before invoking this callback, so itemCount already
                // excludes the deleted entry.
                if (mAdapter!!.itemCount == 0) {
                    showNoData()
                }
            }
        }
        rv_history.adapter = mAdapter

        // The user ID lookup and history query run off the main thread; only the view updates
        // switch back to Main.
        launch(Dispatchers.IO) {
            val id = UserManager.getInstance().getCurrentUserId()
            val histories = HistoryManager.getInstance().getHistories(id)
            withContext(Dispatchers.Main) {
                if (histories.isEmpty()) {
                    showNoData()
                } else {
                    mAdapter?.addAll(histories)
                }
            }
        }
    }

    private fun clearHistory() {
        launch(Dispatchers.IO) {
            val id = UserManager.getInstance().getCurrentUserId()
            // The adapter is cleared only after the repository delete returns, so the list and
            // storage do not diverge mid-operation.
            WebBrowserRepository.getInstance().deleteAllHistory(id)
            withContext(Dispatchers.Main) {
                mAdapter?.clear()
                showNoData()
            }
        }
    }

    private fun showNoData() {
        ll_no_data.visibility = View.VISIBLE
    }
}
