/*
 * Shows each WebSiteModel as one holder_search_item row with its name, url and icon, which
 * ImageLoader loads over a default placeholder. Taps go to the one listener given to setListener
 * as the row's adapter position, and do nothing before one is set.
 */
package me.vd.lib.browser.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.vd.lib.browser.R
import me.vd.lib.browser.api.WebSiteModel

/**
 * Recommended sites (and the copied link): icon, name and url per row. Keeps its own copy of the
 * list.
 */
class RecommendAdapter(list: ArrayList<WebSiteModel>, private val context: Context) :
    EasyRecyclerAdapter<WebSiteModel>(list) {

    private var listener: RecommendAdapterListener? = null

    fun setListener(listener: RecommendAdapterListener) {
        this.listener = listener
    }

    /**
     * Passing parent with attachToRoot false gives the row the parent's layout params and leaves
     * attaching it to the RecyclerView.
     */
    override fun createItemView(parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_search_item, parent, false)
    }

    override fun onBindData(holder: EasyViewHolder<*>, item: WebSiteModel?, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.tvWebsiteTitle).text = item?.name
        holder.itemView.findViewById<TextView>(R.id.tvWebsiteUrl).text = item?.url
        val options = ImageLoadOptions.Builder().withPlaceholderResId(R.mipmap.icon_website_default).build()
        ImageLoader.load(context, item?.picUrl, holder.itemView.findViewById<ImageView>(R.id.ivWebsiteIcon), options)
        // The listener and the position are both read at tap time, so a later setListener call or
        // a row moved since binding is still reflected.
        holder.itemView.setOnClickListener { listener?.onClickItem(holder.adapterPosition) }
    }

    interface RecommendAdapterListener {
        fun onClickItem(position: Int)
    }
}
