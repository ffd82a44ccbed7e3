/*
 * Binds rows of a file list: date rows get their text, and media rows get content, download
 * status, progress and menu wiring. During binding each model's download state is read through
 * DownloadTaskLookup. ItemMenuListener then handles per-row menu actions, and a content click
 * handler either toggles selection or opens the finished file by media type. Selection changes
 * come back through onCheckStateChanged, which updates the shared FileManager selection. Deletion
 * takes two steps: onCloseClick stores the model in pendingModel, and ConfirmDeleteListener reads
 * it when the dialog's confirm button is pressed.
 */
package net.veldedor.videodownloaderapp.file.holder

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.dt.util.ui.screen.ScreenUtils
import net.shared.util.ToastUtils
import me.vd.lib.audio.player.AudioPlayerFacade
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.DownloadTaskLookup
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.file.browse.LargeImageActivity
import net.veldedor.videodownloaderapp.file.browse.player.music.MusicPlayHelper
import net.veldedor.videodownloaderapp.file.browse.player.music.PlaybackSource
import net.veldedor.videodownloaderapp.home.search.download.FileDownloadListActivity
import net.veldedor.videodownloaderapp.model.file.AudioModel
import net.veldedor.videodownloaderapp.model.file.FileTimeModel
import net.veldedor.videodownloaderapp.model.file.MediaModel
import net.veldedor.videodownloaderapp.model.file.PictureModel
import net.veldedor.videodownloaderapp.model.file.VideoModel
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.FileItemContentView
import net.veldedor.videodownloaderapp.widget.FileItemMenuView
import net.veldedor.videodownloaderapp.widget.popup.FileMenuPopup

/**
 * 文件视图持有者的视图操作
 */
class FileHolderHelper(
    private val context: Context,
    private val adapterHolder: AdapterProvider
) : FileItemMenuView.OnCheckStateChangeListener {
    private val tag = "FileHolderHelper"
    /**
     * Model waiting for delete confirmation. It is written by onCloseClick and read by
     * ConfirmDeleteListener, so only the most recent close click is remembered.
     */
    private var pendingModel: MediaModel? = null

    /**
     * Copied into each row's menu view on bind, so a change only affects rows bound after it.
     */
    var hideFileMore = false

    /**
     * Dispatches by item type; an item that is neither a FileTimeModel nor a MediaModel, including
     * null, leaves the row as it was.
     */
    fun bind(holder: EasyViewHolder<*>, item: Any?, selectionMode: Boolean) {
        if (item is FileTimeModel) {
            bindDate(holder, item)
        } else if (item is MediaModel) {
            bindMedia(holder, item, selectionMode)
        }
    }

    private fun bindMedia(holder: EasyViewHolder<*>, model: MediaModel, selectionMode: Boolean) {
        val contentView: FileItemContentView = holder.convertView.findViewById(R.id.fileContentView)
        val menuView: FileItemMenuView = holder.convertView.findViewById(R.id.fileMenuView)
        menuView.hiddenFileMore = hideFileMore
        val isVideo = model is VideoModel
        // Picks the most specific bind for the model's subclass and falls back to bindMedia for
        // any other MediaModel.
        if (model is VideoModel) {
            contentView.bindVideo(model)
        } else if (model is PictureModel) {
            contentView.bindPicture(model)
        } else if (model is AudioModel) {
            contentView.bindAudio(model)
        } else {
            contentView.bindMedia(model)
        }
        menuView.mediaModel = model
        // A missing download status is treated as status 4, here and in every later status lookup
        // in this method.
        menuView.setOperationState(DownloadTaskLookup.getDownloadStatus(model) ?: 4)
        // Only status 1 shows a speed, taken from the live task; when no task is found the speed
        // passed is null.
        if (DownloadTaskLookup.getDownloadStatus(model) == 1) {
            val task = DownloadTaskLookup.findDownloadTask(model)
            contentView.setStatusWithSpeed(1, task?.downloadSpeed?.toLong())
        } else {
            FileItemContentView.setStatus(contentView, DownloadTaskLookup.getDownloadStatus(model) ?: 4)
        }
        menuView.onCheckStateChangeListener = this
        // A byte total of zero, or no task model at all, becomes 1 to avoid division by zero.
        // Progress is then a whole percent: 512 of 2048 bytes gives 25, and a missing model gives
        // 0.
        var total = DownloadTaskLookup.findDownloadTaskModel(model)?.bytes_total ?: 0L
        if (total == 0L) total = 1
        val transferred =
            DownloadTaskLookup.findDownloadTaskModel(model)?.bytes_transferred ?: 0L
        var progress = transferred * 100 / total
        // HLS videos replace the byte-based value with segment counts. For example, 3 of 12
        // completed segments gives 25, and a zero segment total is coerced to 1 the same way.
        if (isVideo && (model as VideoModel).isHLSVideo) {
            var hlsCount = DownloadTaskLookup.findDownloadTask(model)?.totalSegmentCount ?: 1
            if (hlsCount == 0) hlsCount = 1
            val currentCount =
                DownloadTaskLookup.findDownloadTask(model)?.completedSegmentCount ?: 0
            progress = currentCount * 100L / hlsCount
        }
        contentView.setProgress(
            progress.toInt(),
            DownloadTaskLookup.getDownloadStatus(model) ?: 4
        )
        // Normal mode shows the operation controls; selection mode shows a check box preset from
        // whether FileManager already has the model selected.
        if (!selectionMode) {
            menuView.showNormalMode()
            menuView.setOperationState(DownloadTaskLookup.getDownloadStatus(model) ?: 4)
            menuView.menuListener = ItemMenuListener(holder)
        } else {
            menuView.showCheckMode(FileManager.getInstance().isSelected(model))
            menuView.onCheckStateChangeListener = this
        }
        menuView.menuListener = ItemMenuListener(holder)
        // The click handler captures selectionMode at bind time, so switching modes takes effect
        // only after the row is rebound.
        bindContentClick(holder, model, contentView, selectionMode)
    }


    private fun bindDate(holder: EasyViewHolder<*>, model: FileTimeModel) {
        val view = holder.convertView.findViewById<TextView>(R.id.tvFileDate)
        view.text = model.date
    }

    /**
     * Handles one row's menu actions and keeps the view holder so that start actions can refresh
     * that row by its adapter position.
     */
    inner class ItemMenuListener(private val holder: EasyViewHolder<*>) : FileItemMenuView.MenuListener {
        override fun onCloseClick(model: MediaModel?) {
            // Remembered before the dialog opens because the confirm listener gets no model of its
            // own.
            pendingModel = model
            val dialog = AlertDialog.Builder(context, R.style.AlertDialogButtonAppearance)
                .setMessage(context.getString(R.string.tip_delete_download_task))
                .setTitle(context.getString(R.string.title_dialog_warning))
                .setNegativeButton(context.getString(R.string.cancel), CancelDialogListener)
                .setPositiveButton(
                    context.getString(R.string.confirm),
                    ConfirmDeleteListener(this@FileHolderHelper)
                )
                .create()
            dialog.show()
        }

        override fun onMoreClick(view: View, model: MediaModel?) {
            val menuPopup = FileMenuPopup(context)
            menuPopup.media = model
            val location = intArrayOf(0, 0)
            view.getLocationOnScreen(location)
            val screenHeight = ScreenUtils.getScreenHeight(menuPopup.context)
            GLog.d("location[0] = " + location[0] + "  location[1] =" + location[1])
            // When the space below the row is smaller than the popup, the popup is shifted up.
            // With screen 2000, row top 1800, row height 100 and popup 400, 200 < 400 gives a top
            // of 1800 + 200 - 400 = 1600. Otherwise it is placed one row height above, so a row at
            // 500 gives 400.
            if (screenHeight - location[1] < menuPopup.contentHeight) {
                menuPopup.showAtLocation(
                    view, Gravity.NO_GRAVITY, location[0],
                    location[1] + view.height * 2 - menuPopup.contentHeight
                )
            } else {
                menuPopup.showAtLocation(
                    view, Gravity.NO_GRAVITY, location[0],
                    location[1] - view.height
                )
            }
        }

        /**
         * Pausing does not refresh the row here, unlike the start actions below.
         */
        override fun onStopClick(model: MediaModel?) {
            if (model != null) {
                val task = DownloadTaskLookup.findDownloadTask(model)
                if (task != null) task.pause()
            }
        }

        override fun onDownloadClick(model: MediaModel?) {
            if (model != null) {
                val task = DownloadTaskLookup.findDownloadTask(model)
                task?.start()
            }
            // The row is refreshed even when the model or task is null, so rebinding reads
            // whatever status is current.
            adapterHolder.getAdapter().notifyItemChanged(holder.adapterPosition)
        }

        override fun onRestartClick(model: MediaModel?) {
            if (model != null) {
                val task = DownloadTaskLookup.findDownloadTask(model)
                task?.start()
            }
            adapterHolder.getAdapter().notifyItemChanged(holder.adapterPosition)
        }
    }

    private fun bindContentClick(
        holder: EasyViewHolder<*>,
        model: MediaModel,
        view: FileItemContentView,
        selectionMode: Boolean
    ) {
        view.setOnClickListener {
            if (selectionMode) {
                // In selection mode, rows with status 0, 1, 2 or 3 cannot be toggled and show a
                // toast instead.
                if (DownloadTaskLookup.getDownloadStatus(model) == 1 ||
                    DownloadTaskLookup.getDownloadStatus(model) == 0 ||
                    DownloadTaskLookup.getDownloadStatus(model) == 2 ||
                    DownloadTaskLookup.getDownloadStatus(model) == 3
                ) {
                    ToastUtils.showToast(context, context.getString(R.string.can_not_oprate_file))
                    return@setOnClickListener
                }
                val menuView = holder.convertView.findViewById<FileItemMenuView>(R.id.fileMenuView)
                // Flips the icon first, then forwards the new state to the row's listener, which
                // bindMedia set to this helper.
                val checked = !menuView.checked
                menuView.updateCheckedIcon(checked)
                val listener = menuView.onCheckStateChangeListener
                if (listener != null) {
                    if (menuView.mediaModel == null) throw NullPointerException()
                    listener.onCheckStateChanged(menuView.mediaModel, menuView.checked)
                }
                return@setOnClickListener
            }
            // Outside selection mode, a file opens only for status 4 with a non-blank local path.
            // The mediaType string picks the viewer, and unknown types do nothing.
            if (DownloadTaskLookup.getDownloadStatus(model) != 4) {
                return@setOnClickListener
            }
            val path = model.mediaLocalPath
            if (path.isNullOrBlank()) return@setOnClickListener
            when (model.mediaType) {
                "TYPE_MEDIA_VIDEO" -> {
                    // The event name depends on whether the host is FileDownloadListActivity.
                    ServiceLocator.get(IDataTracker::class.java)
                        ?.logEvent(
                            if (context is FileDownloadListActivity) "download_video_play" else "file_video_play",
                            null
                        )
                    // Video playback is delegated to the adapter supplied by AdapterProvider.
                    adapterHolder.getAdapter().playMedia(model)
                }

                "TYPE_MEDIA_PICTURE" -> {
                    ServiceLocator.get(IDataTracker::class.java)
                        ?.logEvent(
                            if (context is FileDownloadListActivity) "download_picture_play" else "file_picture_play",
                            null
                        )
                    LargeImageActivity.start(context, model.mediaLocalPath!!)
                }

                "TYPE_MEDIA_AUDIO" -> {
                    ServiceLocator.get(IDataTracker::class.java)
                        ?.logEvent(
                            if (context is FileDownloadListActivity) "download_audio_play" else "file_audio_play",
                            null
                        )
                    // Records the page the playback came from: the main activity's file page name,
                    // "download_page", or an empty string for other hosts.
                    PlaybackSource.currentUrl = (
                        if (context is MainActivity) context.getFilePageName() else if (context is FileDownloadListActivity) "download_page" else ""
                    )
                    // Stops current playback, then passes every entry of the shared audio list to
                    // MusicPlayHelper.play in list order.
                    MusicPlayHelper.stop()
                    FileManager.getInstance().audioList.forEach {
                        MusicPlayHelper.play(it)
                    }
                    // Starts the player at the clicked model's position in that list, or at 0 when
                    // the model is not in it.
                    var index = FileManager.getInstance().audioList.indexOf(model)
                    if (index < 0) index = 0
                    AudioPlayerFacade.startAudioPlayerLibraryIndexAfterDataReady(
                        context,
                        index
                    )
                }
            }
        }
    }

    /**
     * A null model is ignored. Selecting adds the local path to selectedPaths and notifies
     * listeners; mediaLocalPath must be non-null here or the !! throws. Unselecting goes through
     * FileManager.unselectMedia.
     */
    override fun onCheckStateChanged(model: MediaModel?, checked: Boolean) {
        if (model == null) {
            return
        }
        if (checked) {
            val fileManager = FileManager.getInstance()
            fileManager.selectedPaths.add(model.mediaLocalPath!!)
            fileManager.notifySelectionChanged()
        } else {
            FileManager.getInstance().unselectMedia(model)
        }
    }

    /**
     * Stateless, so a single object serves every dialog; it only dismisses the dialog.
     */
    internal object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dialog.dismiss()
        }
    }

    /**
     * Reads pendingModel at click time and deletes the download task found for it; nothing happens
     * when no model is pending.
     */
    internal class ConfirmDeleteListener(private val helper: FileHolderHelper) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            val model = helper.pendingModel
            if (model != null) {
                BrowserDownloadManager.getInstance()
                    .deleteDownloadTask(DownloadTaskLookup.findDownloadTask(model))
            }
        }
    }
}
