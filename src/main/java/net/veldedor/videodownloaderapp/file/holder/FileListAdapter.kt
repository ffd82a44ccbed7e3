/*
 * RecyclerView adapter over MediaModel items that inflates either a file row or a date row.
 * Binding is passed to a FileHolderHelper, created on the first bind. The adapter also builds the
 * playback list so the player starts at the tapped video among finished downloads. It can also
 * clear this list's paths from FileManager's shared selection.
 */
package net.veldedor.videodownloaderapp.file.holder

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.dt.libbase.base.view.recycler.SimpleRecyclerAdapter

import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.DownloadTaskLookup
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.file.browse.VideoPlayActivity
import net.veldedor.videodownloaderapp.model.file.MediaModel

open class FileListAdapter(listData: List<MediaModel>, context: Context) :
    SimpleRecyclerAdapter<MediaModel>(listData), AdapterProvider {


    /**
     * Passed to the helper on every bind; since it is a plain property, changing it does not
     * redraw rows on its own.
     */
    var selectable = false
    private val context: Context
    protected var helper: FileHolderHelper? = null


    init {
        this.context = context
    }


    // view type 1: media item, 0: date tag
    final override fun getItemType(item: MediaModel): Int {
        return if (item is MediaModel) 1 else 0
    }

    /**
     * An unknown view type falls back to the date layout.
     */
    final override fun createItemView(parent: ViewGroup, viewType: Int): View {
        when (viewType) {
            1 -> {
                return LayoutInflater.from(context).inflate(R.layout.holder_file, parent, false)
            }
            0 -> return LayoutInflater.from(context)
                .inflate(R.layout.holder_file_date, parent, false)
            else -> return LayoutInflater.from(context)
                .inflate(R.layout.holder_file_date, parent, false)
        }
    }

    override fun onBindItem(holder: EasyViewHolder<*>, item: MediaModel) {
        if (holder == null || item == null) return

        // The helper is created once and reused for every later bind.
        if (helper == null) {
            helper = FileHolderHelper(context, this)
        }
        helper!!.bind(holder, item, selectable)
    }

    fun playMedia(mediaModel: MediaModel) {
        val data = listData
        // With no list data, the tapped item's path is played on its own.
        if (data == null || data.isEmpty()) {
            VideoPlayActivity.start(context, mediaModel.mediaLocalPath ?: "")
            return
        }
        // Collects only videos whose status is 4, which is also what getDownloadStatus returns
        // when no task exists, and notes where the tapped item lands. For example, videos A, B
        // (still downloading) and C with C tapped give files [A, C] and pos 1. If the tapped item
        // is missing from files, nothing starts.
        var pos = -1
        val files = arrayListOf<String>()
        for (item in listData) {
            if ("TYPE_MEDIA_VIDEO" == item.mediaType) {
                val downloadStatus = DownloadTaskLookup.getDownloadStatus(item)
                if (downloadStatus != 4) {
                    continue
                }
                files.add(item.mediaLocalPath ?: "")
                if (item.mediaId == mediaModel.mediaId) {
                    pos = files.size - 1
                }
            }
        }
        if (pos >= 0) {
            VideoPlayActivity.startAt(context, files.toTypedArray(), pos)
        }
    }

    fun removeSelected() {
        val fileManager = FileManager.getInstance()
        // Removes every path in this list from the shared selection, not only the selected ones,
        // then notifies selection listeners before redrawing rows.
        for (model in listData) {
            fileManager.selectedPaths.remove(model.mediaLocalPath)
        }
        fileManager.notifySelectionChanged()
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list rather than a copy.
     */
    fun getMediaList(): MutableList<MediaModel> {
        return listData
    }

    final override fun getAdapter(): FileListAdapter {
        return this
    }
}
