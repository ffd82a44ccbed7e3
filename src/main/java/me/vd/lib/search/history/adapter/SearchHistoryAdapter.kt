/*
 * Binds each keyword to an inflated chip and routes taps to OnItemActionListener. isEditMode is
 * read at bind time to choose between searching and deleting. enterEditMode sets it and tells the
 * listener.
 */
package me.vd.lib.search.history.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.vd.lib.search.history.R

/**
 * Keyword chips of the search history. A tap searches the keyword; in edit mode each chip shows a
 * delete icon instead.
 */
class SearchHistoryAdapter(
    list: ArrayList<String>,
    private val context: Context,
    private val listener: OnItemActionListener
) : EasyRecyclerAdapter<String>(list) {

    var isEditMode: Boolean = false

    fun enterEditMode() {
        isEditMode = true
        listener.editMode(true)
    }

    override fun createItemView(parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.lib_search_history_item, parent, false)
    }

    override fun onBindData(holder: EasyViewHolder<*>, item: String?, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvHistoryKeyword).text = item
        val delete = holder.itemView.findViewById<ImageView>(R.id.ivHistoryDelete)
        // Set on every bind because holders are recycled; chips already on screen change only when
        // rebound.
        delete.visibility = if (isEditMode) View.VISIBLE else View.GONE
        // The icon deletes in either mode, passing the keyword captured by this bind.
        delete.setOnClickListener { listener.delHistory(item) }
        holder.itemView.setOnClickListener {
            if (isEditMode) {
                listener.delHistory(item)
            } else {
                // adapterPosition can be RecyclerView.NO_POSITION (-1) if the item was removed
                // before the tap is handled.
                listener.onSearch(item, holder.adapterPosition)
            }
        }
    }

    interface OnItemActionListener {
        fun onSearch(content: String?, position: Int)

        fun delHistory(keyword: String?)

        fun editMode(isEdit: Boolean)
    }
}
