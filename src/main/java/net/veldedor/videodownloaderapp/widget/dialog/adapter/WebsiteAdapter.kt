/*
 * Binds a list of website models to rows inflated from one layout. Each row shows the model's name
 * and passes its picture URL to ImageLoader for the icon. Taps go to the optional listener with
 * the row's adapter position.
 */
package net.veldedor.videodownloaderapp.widget.dialog.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import me.dt.imageloader.ImageLoader
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.home.HomeWebsiteModel

/** The suggested sites, icon and name, as a grid; a tap reports its position. */
class WebsiteAdapter(private val context: Context, private val websites: List<HomeWebsiteModel>) :
    RecyclerView.Adapter<WebsiteAdapter.Holder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * With no listener set, taps do nothing.
     */
    var listener: OnItemClickListener? = null

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.iv_icon)
        val name: TextView = view.findViewById(R.id.tv_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.holder_home_website, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val website = websites[position]
        holder.name.text = website.name
        ImageLoader.load(context, website.picUrl, holder.icon, null)
        // Reads the holder's position at tap time rather than the bound one, so the position stays
        // right after rows move. It is NO_POSITION (-1) for a row that is being removed.
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.adapterPosition) }
    }

    override fun getItemCount() = websites.size
}
