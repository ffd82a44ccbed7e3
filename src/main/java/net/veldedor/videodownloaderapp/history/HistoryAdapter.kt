/*
 * Binds History entries into list rows and deletes single entries. Each row shows a title and URL,
 * and gets a delete listener and an item-click listener built around this adapter. A relative-time
 * header appears only where a row's day differs from the row above. deleteItem removes the entry
 * from storage on an IO thread, then from the list on the main thread, and then notifies
 * changeListener.
 */
package net.veldedor.videodownloaderapp.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.model.history.History
import net.veldedor.videodownloaderapp.model.repository.WebBrowserRepository

class HistoryAdapter(private val context: Context) : EasyRecyclerAdapter<Any>(null) {
    var changeListener: OnItemRemovedListener? = null
    /**
     * Day key used only to compare two entries' times, never shown; it is built with the locale of
     * the app's selected language.
     */
    private val dateFormat: SimpleDateFormat

    interface OnItemRemovedListener {
        fun onItemRemoved()
    }

    init {
        val locale: Locale = LanguageManager.getLocaleForLanguage(LanguageManager.getInstance().language)
        dateFormat = SimpleDateFormat("MMddyyyy", locale)
    }

    override fun onBindData(holder: EasyViewHolder<*>, item: Any, position: Int) {
        val item = item as History
        // The header shows on the first row or when the day key changes, so with rows 0 and 1 on
        // one day and row 2 on the next, headers appear on rows 0 and 2 only.
        if (position == 0 || dateFormat.format((items[position - 1] as History).time) != dateFormat.format(item.time)) {
            holder.itemView.findViewById<TextView>(R.id.tv_time).setVisibility(View.VISIBLE)
            holder.itemView.findViewById<TextView>(R.id.tv_time).setText(HistoryHelper.formatRelativeTime(item.time))
        } else {
            holder.itemView.findViewById<TextView>(R.id.tv_time).setVisibility(View.GONE)
        }

        holder.itemView.findViewById<TextView>(R.id.tv_title).setText(item.title)
        holder.itemView.findViewById<TextView>(R.id.tv_url).setText(item.url)
        holder.itemView.findViewById<ImageView>(R.id.iv_delete).setOnClickListener(DeleteClickListener(this, item))
        holder.itemView.setOnClickListener(ItemClickListener(this, item))
    }

    override fun createItemView(parent: ViewGroup): View? {
        return LayoutInflater.from(context).inflate(R.layout.holder_history, parent, false)
    }

    companion object {
        fun deleteItem(adapter: HistoryAdapter, history: History) {
            GlobalScope.launch(Dispatchers.IO) {
                WebBrowserRepository.getInstance().deleteHistory(history)
                withContext(Dispatchers.Main) {
                    // The removal comes before the callback so itemCount already reflects it when
                    // EmptyStateListener checks for zero.
                    adapter.remove(history)
                    adapter.changeListener?.onItemRemoved()
                }
            }
        }

        fun getAdapterContext(adapter: HistoryAdapter): Context {
            return adapter.context
        }
    }
}
