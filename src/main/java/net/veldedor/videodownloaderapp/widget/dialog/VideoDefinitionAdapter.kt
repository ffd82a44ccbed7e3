/*
 * Lists the qualities available for a parsed video, one row per LocalVideoInfo, and tracks a
 * single selected row. Each bind marks a row selected when it equals selectedFormat. It then shows
 * the quality name and either a formatted size or a progress bar while the size is still 0. A tap
 * on a row goes to setSelectedFormat, which stores the choice, tells the listener and rebinds
 * every row.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import java.text.DecimalFormat
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.home.search.urlparsor.LocalVideoInfo

class VideoDefinitionAdapter(private val context: Context) : EasyRecyclerAdapter<Any>(null) {
    internal var selectedFormat: LocalVideoInfo? = null
    internal var listener: OnDefinitionSelectedListener? = null
    override fun onBindData(viewHolder: EasyViewHolder<*>, data: Any?, position: Int) {
        // Items are held as Any; this cast throws for any item that is not a LocalVideoInfo.
        data as LocalVideoInfo
        // Uses equals, so an equal but distinct instance also shows as selected.
        viewHolder.itemView.isSelected = selectedFormat == data
        viewHolder.itemView.findViewById<TextView>(R.id.tv_definition).text =
            data.videoDefinition?.definitionTypeName
        // A size of 0 means the size is not yet known, so the spinner stays until the item has a
        // nonzero size and is rebound.
        if (data.videoSize != 0L) {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_size).visibility = View.VISIBLE
            viewHolder.itemView.findViewById<ProgressBar>(R.id.pb_get_size).visibility = View.GONE
            viewHolder.itemView.findViewById<TextView>(R.id.tv_size).text =
                formatFileSize(data.videoSize)
        } else {
            viewHolder.itemView.findViewById<TextView>(R.id.tv_size).visibility = View.GONE
            viewHolder.itemView.findViewById<ProgressBar>(R.id.pb_get_size).visibility = View.VISIBLE
        }
        viewHolder.itemView.setOnClickListener {
            setSelectedFormat(data)
        }
    }


    override fun createItemView(parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_video_info, parent, false)
    }

    /**
     * Scales by powers of 1024 with two decimals. For example, 1536 falls in the KB branch and
     * 1536 / 1024 = 1.5 gives "1.50KB", while 0 returns "0B" directly. Each branch yields a value
     * of at least 1, so the missing leading zero in "#.00" never shows.
     */
    fun formatFileSize(size: Long): String {
        val df = DecimalFormat("#.00")
        val fileSizeString: String
        val wrongSize = "0B"
        if (size == 0L) {
            return wrongSize
        }
        fileSizeString = if (size < 1024) {
            df.format(size.toDouble()) + "B"
        } else if (size < 1048576) {
            df.format(size.toDouble() / 1024) + "KB"
        } else if (size < 1073741824) {
            df.format(size.toDouble() / 1048576) + "MB"
        } else {
            df.format(size.toDouble() / 1073741824) + "GB"
        }
        return fileSizeString
    }

    interface OnDefinitionSelectedListener {
        fun onDefinitionSelected(videoDefinition: LocalVideoInfo)
    }

    fun setSelectedFormat(format: LocalVideoInfo) {
        // Tapping the row that is already selected does nothing, so the listener fires only on a
        // real change.
        if (selectedFormat == format) {
            return
        }
        selectedFormat = format
        listener?.onDefinitionSelected(format)
        // Rebinds all rows, so the old row loses its selected state and the new row gains it.
        notifyDataSetChanged()
    }
}
