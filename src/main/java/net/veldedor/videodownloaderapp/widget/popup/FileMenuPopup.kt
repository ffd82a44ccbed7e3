/*
 * Shows a small dropdown menu with rename, share and delete actions for one MediaModel, which is
 * set through media before the menu is used. One shared click listener logs the tapped row to the
 * data tracker, runs its action, then dismisses the menu. The rename and delete dialogs hold the
 * popup and read its media only when their button is pressed. A successful rename updates the
 * model in place and notifies FileManager's media listeners, while delete hands the model to
 * FileManager.
 */
package net.veldedor.videodownloaderapp.widget.popup

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.shared.util.DensityUtils
import net.shared.util.KeyboardUtils
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.FileHelper
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.model.file.MediaModel
import net.veldedor.videodownloaderapp.util.ServiceLocator
import java.io.File

class FileMenuPopup(val context: Context) : PopupWindow(context) {

    /**
     * Share needs this to be non-null; rename shows no dialog and delete just closes its dialog
     * when it is null.
     */
    var media: MediaModel? = null
    /**
     * The menu's natural height, measured in init with no size limits, because the WRAP_CONTENT
     * window height gives no number before the popup is shown.
     */
    var contentHeight: Int = 0

    /**
     * The menu dismisses after every click, while any dialog it opened stays up and keeps its own
     * reference to this popup.
     */
    private val clickListener = View.OnClickListener { v: View ->
        logMenuEvent(v)
        when (v.id) {
            R.id.vgFileRename -> showRenameDialog(this)
            R.id.vgFileDelete -> showDeleteDialog(this)
            R.id.vgFileShare -> {
                FileManager.getInstance()
                FileHelper.shareMedia(context, media!!)
            }
        }
        dismiss()
    }

    init {

        val rootView = LayoutInflater.from(context).inflate(R.layout.popup_window_file_menu, null)
        contentView = rootView
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        contentHeight = contentView.measuredHeight

        val listener = clickListener
        contentView.findViewById<View>(R.id.vgFileRename).setOnClickListener(listener)
        contentView.findViewById<View>(R.id.vgFileShare).setOnClickListener(listener)
        contentView.findViewById<View>(R.id.vgFileDelete).setOnClickListener(listener)

        // Fixed menu width of 120 dp, converted to pixels for the screen density.
        width = DensityUtils.dp2px(context, 120f)
        height = ViewGroup.LayoutParams.WRAP_CONTENT

        isOutsideTouchable = true
        // Being focusable lets the popup take the back key, and touches outside it dismiss it.
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(0x00000000))
    }

    companion object {

        /**
         * Maps a menu row to an analytics event name. Any other view id gives an empty name and
         * nothing is logged; nothing is logged either when ServiceLocator has no IDataTracker.
         */
        fun logMenuEvent(v: View) {
            val eventName = when (v.id) {
                R.id.vgFileRename -> "file_rename"
                R.id.vgFileShare -> "file_share"
                R.id.vgFileDelete -> "file_delete"
                else -> ""
            }
            if (eventName.isNotEmpty()) {
                val log = ServiceLocator.getService(IDataTracker::class.java)
                log?.logEvent(eventName, null)
            }
        }

        fun showRenameDialog(menuPopup: FileMenuPopup) {
            if (menuPopup.media != null) {
                val view = LayoutInflater.from(menuPopup.context).inflate(R.layout.dialog_input, null)
                val editText = view.findViewById<EditText>(R.id.etContent)
                menuPopup.media!!.mediaName?.also {
                    if (it.isNotEmpty()) {
                        editText.setText(it)
                        // Preselects the base name so typing keeps the extension: for "clip.mp4"
                        // the first dot is at 4, so "clip" is selected. Only the first dot counts,
                        // so "a.b.mp4" selects "a". A name with no dot (-1) or a leading dot (0)
                        // is selected whole.
                        val index = it.indexOf('.')
                        if (index > 0) {
                            editText.setSelection(0, index)
                        } else {
                            editText.setSelection(0, it.length)
                        }
                    }
                }
                val dialog = AlertDialog.Builder(menuPopup.context, R.style.AlertDialogButtonAppearance)
                    .setTitle(menuPopup.context.getString(R.string.title_dialog_input))
                    .setView(view)
                    .setNegativeButton(menuPopup.context.getString(R.string.no), NoClickListener)
                    .setPositiveButton(menuPopup.context.getString(R.string.yes), RenameListener(menuPopup, editText))
                    .create()
                // Hides the soft keyboard however the dialog closes.
                dialog.setOnDismissListener(KeyboardHideListener(editText))
                dialog.show()
                // Waits 300 ms so focus and the keyboard are requested after the dialog window is
                // up.
                editText.postDelayed(ShowKeyboardRunnable(editText), 300)
            }
        }


        fun showDeleteDialog(menuPopup: FileMenuPopup) {
            val dialog = AlertDialog.Builder(menuPopup.context, R.style.AlertDialogButtonAppearance)
                .setMessage(menuPopup.context.getString(R.string.tip_delete_file))
                .setTitle(menuPopup.context.getString(R.string.title_dialog_warning))
                .setPositiveButton(menuPopup.context.getString(R.string.confirm), DeleteConfirmListener(menuPopup))
                .setNegativeButton(menuPopup.context.getString(R.string.cancel), CancelClickListener)
                .create()
            dialog.show()
        }

        /**
         * Treats the typed text as the whole new file name, extension included, in the same
         * directory. If the target exists, a toast appears and nothing changes; a failed renameTo
         * is silent. Only on success are the model's name and path updated, FileHelper.scanFile
         * given the new path, and listeners told, first the one for the media type and then
         * onListChanged; an unknown type gets only onListChanged. The dialog closes in every case.
         */
        class RenameListener(private val popup: FileMenuPopup, private val text: EditText) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val manager = FileManager.getInstance()
                val media = popup.media!!
                val newName = text.text.toString()
                var hasRenamed = false
                val oldPath = media.mediaLocalPath
                if (!oldPath.isNullOrBlank()) {
                    if (!newName.isBlank()) {
                        val oldFile = File(oldPath)
                        // Renaming "/dl/clip.mp4" to "new.mp4" gives "/dl/new.mp4".
                        val newPath = oldFile.parentFile.path + "/" + newName
                        val newFile = File(newPath)
                        GLog.i("oldFilePath = $oldPath  newFilePath = $newPath")
                        if (newFile.exists()) {
                            ToastUtils.showToast(MyApplication.getInstance(), MyApplication.getInstance().getString(R.string.tip_the_file_is_already_exist))
                        } else if (oldFile.renameTo(newFile)) {
                            media.mediaName = newName
                            media.mediaLocalPath = newPath
                            FileHelper.scanFile(newFile.path)
                            hasRenamed = true
                        }
                    }
                }
                if (hasRenamed) {
                    when (media.mediaType) {
                        "TYPE_MEDIA_AUDIO" -> manager.mediaListeners.forEach { it.onAudioChanged() }
                        "TYPE_MEDIA_VIDEO" -> manager.mediaListeners.forEach { it.onVideoChanged() }
                        "TYPE_MEDIA_PICTURE" -> manager.mediaListeners.forEach { it.onPictureChanged() }
                    }
                    manager.mediaListeners.forEach { it.onListChanged() }
                }
                dialog?.dismiss()
            }
        }

        private object NoClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.dismiss()
            }
        }

        private object CancelClickListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.dismiss()
            }
        }

        private class ShowKeyboardRunnable(private val editText: EditText) : Runnable {
            override fun run() {
                editText.requestFocus()
                KeyboardUtils.showKeyboard(editText)
            }
        }

        private class KeyboardHideListener(private val editText: EditText) : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                KeyboardUtils.hideKeyboard(editText)
            }
        }

        /**
         * Media is read when confirm is pressed; when it is null, the dialog just closes.
         */
        private class DeleteConfirmListener(private val popup: FileMenuPopup) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                val media = popup.media
                if (media == null) {
                    dialog?.dismiss()
                    return
                }
                FileManager.getInstance().deleteMedia(media)
                dialog?.dismiss()
            }
        }
    }
}
