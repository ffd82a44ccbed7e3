/*
 * Fills search-result rows from a list of website models, showing each one's name, URL and an icon
 * loaded from its picture URL. The base adapter calls createItemView to inflate a row and
 * onBindData to fill it. A tap on a row is reported by position to the optional listener.
 */
package net.veldedor.videodownloaderapp.home.search.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.WebSiteModel

class SearchResultAdapter(list: List<WebSiteModel?>?, private val context: Context) : EasyRecyclerAdapter<WebSiteModel>(list as List<WebSiteModel>?) {
    /**
     * Left null, row taps are ignored because the call below is null-safe.
     */
    var listener: OnItemClickListener? = null

    override fun onBindData(viewHolder: EasyViewHolder<*>, item: WebSiteModel, position: Int) {
        val model = item as WebSiteModel?
        if (viewHolder != null && model != null) {
            viewHolder.convertView.findViewById<TextView>(R.id.tvWebsiteTitle).text = model.name
            viewHolder.convertView.findViewById<TextView>(R.id.tvWebsiteUrl).text = model.url
            // The placeholder and the error image are the same gray icon, so a slow, missing or
            // failing picUrl all look alike.
            ImageLoader.load(this.context, model.picUrl,   viewHolder.convertView.findViewById<ImageView>(R.id.ivWebsiteIcon),
                    ImageLoadOptions.Builder().apply { placeholderResId = R.mipmap.icon_website_gray; errorResId = R.mipmap.icon_website_gray }.build())
            // The listener is set again on every bind and replaces the one from the row's previous
            // item, so the position reported is the one from this bind.
            viewHolder.convertView.findViewById<RelativeLayout>(R.id.vgSearchItem).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    listener?.onItemClick(position)
                }
            })
        }
    }

    override fun createItemView(viewGroup: ViewGroup): View {
        // The parent is passed so the row's layout params resolve against it, and attachToRoot is
        // false because RecyclerView attaches the row itself.
        return LayoutInflater.from(this.context).inflate(R.layout.holder_search_item, viewGroup, false)
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
