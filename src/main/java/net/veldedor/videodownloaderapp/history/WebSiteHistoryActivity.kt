/*
 * Shows the current user's browsing history in a vertical list. onCreate wires the close and clear
 * buttons and creates the adapter with EmptyStateListener attached. It then loads histories on an
 * IO coroutine and, back on the main thread, either fills the adapter or shows the empty-state
 * panel. clearHistory deletes every entry for the user in storage before emptying the adapter.
 */
package net.veldedor.videodownloaderapp.history

import android.content.Intent
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.model.repository.WebBrowserRepository
import net.veldedor.videodownloaderapp.user.CurrentUserHelper

class WebSiteHistoryActivity : BaseActivity() {
    var historyAdapter: HistoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        findViewById<TextView>(R.id.tv_title).setText(R.string.history)
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(CloseClickListener(this))
        findViewById<TextView>(R.id.tv_clear_history).setOnClickListener(ClearClickListener(this))

        // 设置空状态提示文本
        findViewById<TextView>(R.id.tv_content).setText(R.string.history_no_data)

        findViewById<RecyclerView>(R.id.rv_history).layoutManager = LinearLayoutManager(findViewById<RecyclerView>(R.id.rv_history).context, LinearLayoutManager.VERTICAL, false)
        historyAdapter = HistoryAdapter(
            findViewById<RecyclerView>(R.id.rv_history).context
        )
        // EmptyStateListener reads historyAdapter with !!, and the adapter is already assigned
        // here, before any row exists that could be deleted.
        historyAdapter!!.changeListener = EmptyStateListener(this)
        findViewById<RecyclerView>(R.id.rv_history).setAdapter(historyAdapter)

        // launch comes from BaseActivity; loading stays off the main thread, and only the UI
        // updates switch back to Main.
        launch(Dispatchers.IO) {
            val histories = HistoryHelper.getInstance().loadHistories(CurrentUserHelper.getInstance().userId)
            withContext(Dispatchers.Main) {
                if (histories.isEmpty()) {
                    showEmptyState()
                } else {
                    historyAdapter?.addAll(histories)
                }
            }
        }
    }

    /**
     * This only makes the panel visible; nothing in this screen hides it again.
     */
    fun showEmptyState() {
        findViewById<LinearLayout>(R.id.ll_no_data).setVisibility(View.VISIBLE)
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, WebSiteHistoryActivity::class.java))
        }

        /**
         * Storage is wiped first on IO; the adapter is cleared and the empty panel shown only
         * after that call returns.
         */
        fun clearHistory(activity: WebSiteHistoryActivity) {
            activity.launch(Dispatchers.IO) {
                WebBrowserRepository.getInstance().deleteAllHistory(CurrentUserHelper.getInstance().userId)
                withContext(Dispatchers.Main) {
                    activity.historyAdapter?.clear()
                    activity.showEmptyState()
                }
            }
        }
    }
}
