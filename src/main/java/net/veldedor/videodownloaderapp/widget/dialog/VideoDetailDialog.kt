/*
 * Shows a bottom dialog listing the available formats of a parsed video in a two-column grid, with
 * its cover, source website and a title that follows the selected format. Callers set videos,
 * coverUrl and website before the view is built, and the first video is preselected so the title
 * starts filled. The adapter reports selections to TitleUpdateListener, and the rename action
 * opens an input dialog whose RenameClickListener writes the new name into the selected format and
 * refreshes the title.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.dt.imageloader.ImageLoader
import net.shared.util.DensityUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.home.search.urlparsor.LocalVideoInfo
import net.veldedor.videodownloaderapp.util.itemdecoration.GridItemDecoration
import net.veldedor.videodownloaderapp.util.itemdecoration.LinearItemDecoration

public class VideoDetailDialog : BottomFragmentDialog(),View.OnClickListener {
    private var titleView : TextView? = null
    private var coverView : ImageView? = null
    private var websiteView : TextView? =null
    /**
     * Kept as a field so the click handlers and nested listeners can read the current selection
     * after creation; it is null until createContentView runs.
     */
    private var adapter:VideoDefinitionAdapter? = null

    var videos:List<LocalVideoInfo> = emptyList()
    var coverUrl:String? = null
    var website:String? = null
    /**
     * Throws if read while the fragment has no context, unlike the nullable context used elsewhere
     * in this class.
     */
    private val dialogContext: Context get() = requireContext()


    override fun createContentView(): View {

        val contentView = LayoutInflater.from(context).inflate(R.layout.dialog_video_info_detail,null)

        titleView = contentView.findViewById<TextView>(R.id.title)
        websiteView = contentView.findViewById<TextView>(R.id.tv_website)
        coverView = contentView.findViewById<ImageView>(R.id.iv_video_cover)
        contentView.findViewById<View>(R.id.btn_fast_download).setOnClickListener(this)
        contentView.findViewById<View>(R.id.tv_rename).setOnClickListener(this)
        contentView.findViewById<View>(R.id.tvDownloadCancel).setOnClickListener(this)

        val recyclerView = contentView.findViewById<RecyclerView>(R.id.rv_video_info)
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context,2)

        adapter = VideoDefinitionAdapter(recyclerView.context)
        // The listener receives the dialog explicitly because it is a nested class rather than an
        // inner one, so it has no implicit outer reference.
        adapter!!.listener = TitleUpdateListener(this)

        // 使用自定义的 LinearItemDecoration 设置分割线
        val color = ContextCompat.getColor(context!!, R.color.white)
        val size = DensityUtils.dp2px(context, 8f)
        recyclerView?.addItemDecoration(
            LinearItemDecoration.Builder(recyclerView.context)
                .setPaint(Paint().apply {
                    strokeWidth = size.toFloat()
                    this.color = color
                    isAntiAlias = true
                })
                .build()
        )
        // A second decoration with a 16dp stroke is stacked after the 8dp linear one, and both
        // paint in white.
        val gridColor = ContextCompat.getColor(context!!, R.color.white)
        val gridSize = DensityUtils.dp2px(context, 16f)
        recyclerView?.addItemDecoration(
            GridItemDecoration.Builder(recyclerView.context)
                .setPaint(Paint().apply {
                    strokeWidth = gridSize.toFloat()
                    this.color = gridColor
                    isAntiAlias = true
                })
                .build()
        )

        recyclerView.adapter = adapter
        adapter!!.clear()
        adapter!!.addAll(videos)
        // With an empty list nothing is preselected, so the title stays as inflated and rename
        // does nothing until a format is selected.
        if (videos.isNotEmpty())
            adapter!!.setSelectedFormat(videos[0])

        // Without a cover URL no image request is made and the cover view keeps its inflated
        // content.
        coverUrl?.let {
            ImageLoader.load(dialogContext,it,coverView,null)
        }
        websiteView!!.text = website



        return contentView
    }



    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_fast_download -> {

            }
            R.id.tv_rename -> {
                // The rename dialog opens only when a format is selected, and its input is
                // prefilled with that format's current name.
                if (adapter!=null&&adapter!!.selectedFormat!=null) {
                    val view =
                        LayoutInflater.from(context).inflate(R.layout.dialog_input, null)
                    val input = view.findViewById<EditText>(R.id.etInput)
                    input.setText(adapter!!.selectedFormat!!.videoName)
                    AlertDialog.Builder(dialogContext, R.style.AlertDialogButtonAppearance)
                        .setTitle(dialogContext.getString(R.string.rename))
                        .setView(view)
                        .setNegativeButton(
                            dialogContext.getString(R.string.cancel),
                            DismissClickListener.DISMISS_LISTENER
                        )
                        .setPositiveButton(
                            dialogContext.getString(R.string.rename),
                            RenameClickListener(this, input)
                        )
                        .create().show()
                }

            }
            R.id.tvDownloadCancel -> {
                dismiss()
            }
            else -> {}
        }
    }


    internal class TitleUpdateListener(private val dialog: VideoDetailDialog) :
        VideoDefinitionAdapter.OnDefinitionSelectedListener {
        /**
         * Runs whenever the adapter reports a new selection, keeping the title in step with the
         * chosen format; it does nothing while titleView is still null.
         */
        override fun onDefinitionSelected(video: LocalVideoInfo) {
            val titleView = dialog.titleView
            if (titleView != null){
                titleView.text = video.videoName
            }

        }

    }
    internal class RenameClickListener(private val dialog: VideoDetailDialog, private val input: EditText) : DialogInterface.OnClickListener {
        override fun onClick(dialogInterface: DialogInterface?, which: Int) {
            val adapter = dialog.adapter
            // The new name is stored directly on the LocalVideoInfo the adapter holds as its
            // selection, and an empty input is stored as an empty name.
            adapter!!.selectedFormat!!.videoName = input.text.toString()
            val titleView = dialog.titleView
            if (titleView != null) {
                titleView.text = dialog.adapter!!.selectedFormat!!.videoName
            }
            dialogInterface?.dismiss()
        }
    }
    internal class DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }

        companion object {
            /**
             * One shared stateless instance serves as the cancel button handler for every rename
             * dialog.
             */
            val DISMISS_LISTENER: DismissClickListener = DismissClickListener()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
