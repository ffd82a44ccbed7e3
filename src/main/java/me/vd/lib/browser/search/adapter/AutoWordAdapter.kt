package me.vd.lib.browser.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.vd.lib.browser.R

/**
 * Search suggestions for the typed text, one per row. Keeps its own copy of the list.
 */
class AutoWordAdapter(list: ArrayList<String>, private val context: Context) : EasyRecyclerAdapter<String>(list) {

    private var listener: AutoWordClickListener? = null

    fun setOnItemClickListener(listener: AutoWordClickListener) {
        this.listener = listener
    }

    override fun createItemView(parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.lib_browser_holder_auto_word, parent, false)
    }

    override fun onBindData(holder: EasyViewHolder<*>, item: String?, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvAutoWord).text = item
        holder.itemView.setOnClickListener { listener?.onClickItem(holder.adapterPosition) }
    }

    interface AutoWordClickListener {
        fun onClickItem(position: Int)
    }
}
