/*
 * Binds History entries to list rows. A date header appears only on the first row of each calendar
 * day. Tapping a row opens its URL in the web view screen and finishes the hosting activity. The
 * delete icon removes the entry from storage on the IO dispatcher, then from the list on Main,
 * then notifies the listener.
 */
package me.vd.lib.browser.history

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat
import kotlinx.android.synthetic.main.lib_browser_holder_history.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.vd.lib.browser.R
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.history.model.History
import me.vd.lib.browser.model.repository.WebBrowserRepository
import me.vd.lib.browser.webview.WebviewActivity

/**
 * 历史记录列表adapter
 */
class HistoryAdapter(listData: List<History>? = null, private val context: Context) : EasyRecyclerAdapter<History>(listData) {

    public var onHistoryDeleteListener: HistoryDeleteListener? = null
    /**
     * Produces a day key such as month, day and year digits with no time, used only to compare
     * whether two entries fall on the same day.
     */
    private val dateFormat = SimpleDateFormat("MMddyyyy", AppConfig.getInstance().getLocale())

    override fun onBindData(holder: EasyViewHolder<*>, item: History?, position: Int) {
        val history = item as History
        // Entries at morning and evening of one day share a key, so the second hides its header.
        // This assumes same-day entries sit next to each other in the list.
        if (position == 0 || dateFormat.format(items[position - 1].time) != dateFormat.format(history.time)) {
            holder.itemView.tv_time.visibility = View.VISIBLE
            holder.itemView.tv_time.text = HistoryManager.formatTime(history.time)
        } else {
            holder.itemView.tv_time.visibility = View.GONE
        }

        holder.itemView.tv_title.text = history.title
        holder.itemView.tv_url.text = history.url
        holder.itemView.iv_delete.setOnClickListener { deleteHistory(history) }

        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The cast below requires the adapter to be built with an Activity context.
                WebviewActivity.startActivity(context, history.url)
                (context as Activity).finish()
            }
        })
    }

    override fun createItemView(viewGroup: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.lib_browser_holder_history, viewGroup, false)
    }

    private fun deleteHistory(history: History) {
        // Runs in GlobalScope, so the deletion is not cancelled with the activity.
        GlobalScope.launch(Dispatchers.IO) {
            WebBrowserRepository.getInstance().deleteHistory(history)
            withContext(Dispatchers.Main) {
                // The row is removed before the listener fires, so the listener sees the updated
                // item count.
                remove(history)
                onHistoryDeleteListener?.onHistoryDelete(history)
            }
        }
    }

    interface HistoryDeleteListener {
        fun onHistoryDelete(history: History)
    }
}
