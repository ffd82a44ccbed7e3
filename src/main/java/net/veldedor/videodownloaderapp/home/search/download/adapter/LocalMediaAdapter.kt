/*
 * Binds local media items into list rows through the parent FileListAdapter's helper, which is
 * created once on the first bind with hideFileMore set, then handed every holder and item.
 */
package net.veldedor.videodownloaderapp.home.search.download.adapter

import android.content.Context
import me.dt.libbase.base.view.recycler.EasyViewHolder
import net.veldedor.videodownloaderapp.file.holder.FileHolderHelper
import net.veldedor.videodownloaderapp.file.holder.FileListAdapter
import net.veldedor.videodownloaderapp.model.file.MediaModel

class LocalMediaAdapter(listItems: List<MediaModel>, private val context: Context) :
    FileListAdapter(listItems, context) {
    override fun onBindItem(holder: EasyViewHolder<*>, media: MediaModel) {

        if (holder != null && media != null) {
            // Created once and kept, so hideFileMore is set only here and later binds reuse the
            // same helper.
            if (helper == null) {
                helper = FileHolderHelper(context, this)
                helper!!.hideFileMore = true
            }
            helper!!.bind(holder, media, false)

        }

    }
}
