/*
 * Builds a confirm/cancel alert dialog from a layout, with all of its settings held in one shared
 * singleton object. Callers set the title, message, button texts, listeners and optional colors on
 * CommonTipDialogConfig, then call createDialog, which reads those values once to fill the views.
 * Because the object is global, values left over from an earlier dialog carry into the next one
 * unless they are reset. The button handlers look up the listeners at click time, so reassigning a
 * listener later also changes what an already shown dialog calls.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import net.veldedor.videodownloaderapp.R

class CommonTipDialogs {

    /**
     * A single instance holds the state for every dialog built here, so settings persist between
     * createDialog calls.
     */
    object CommonTipDialogConfig {
        var title: String = ""
        var titleTextSize: Float? = null
        var titleTextColor: Int? = null
        var singleLine: Boolean = true
        @JvmField
        var cancelListener: DialogInterface.OnClickListener? = null
        @JvmField
        var confirmListener: DialogInterface.OnClickListener? = null
        var messageVisible: Boolean = true
        var message: String = ""
        private var messageTextColor: Int? = null
        private var messageTextSize: Float? = null
        var confirmTextColor: Int? = null
        private var cancelTextColor: Int? = null
        /**
         * Read only when the dialog is built; when true, back presses and outside taps can close
         * it without calling either listener.
         */
        private var cancelable: Boolean = true
        var confirmText: String = ""
        var cancelText: String = ""
        fun getCancelListener(): DialogInterface.OnClickListener? {
            return cancelListener
        }

        fun getConfirmListener(): DialogInterface.OnClickListener? {
            return confirmListener
        }

        /**
         * Inflates the layout, creates the dialog with the custom view, then applies optional
         * styling, texts and button handlers. The result is returned unshown.
         */
        fun createDialog(context: Context): AlertDialog {
            val dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_common_tip, null)

            val dialog: AlertDialog =
                AlertDialog
                    .Builder(context, R.style.AlertDialogButtonAppearance)
                    .setView(dialogView)
                    .setCancelable(cancelable)
                    .create()

            // A null color or size keeps the layout's own styling. setTextSize(float) takes
            // scaled-pixel units.
            titleTextColor?.run { dialogView.findViewById<TextView>(R.id.tvDialogTitle).setTextColor(this) }
            messageTextColor?.run {
                dialogView.findViewById<TextView>(R.id.tvDialogMessage)
                    .setTextColor(this)
            }
            confirmTextColor?.run { dialogView.findViewById<TextView>(R.id.tvConfirm).setTextColor(this) }
            cancelTextColor?.run { dialogView.findViewById<TextView>(R.id.tvCancel).setTextColor(this) }
            messageTextSize?.run {
                dialogView.findViewById<TextView>(R.id.tvDialogMessage)
                    .setTextSize(this)
            }
            titleTextSize?.run { dialogView.findViewById<TextView>(R.id.tvDialogTitle).setTextSize(this) }

            dialogView.findViewById<TextView>(R.id.tvDialogTitle).apply {
                text = title
                isSingleLine = singleLine
            }

            dialogView.findViewById<TextView>(R.id.tvDialogMessage).apply {
                text = message
                // GONE rather than INVISIBLE, so a hidden message also takes up no space.
                visibility = if (messageVisible) View.VISIBLE else View.GONE
            }

            dialogView.findViewById<TextView>(R.id.tvCancel).apply {
                text = cancelText
            }
            dialogView.findViewById<TextView>(R.id.tvConfirm).apply {
                text = confirmText
            }

            // Listeners receive 1 for cancel and 2 for confirm
            dialogView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closed. With no listener set, the tap only dismisses the dialog.
                dialog.dismiss()
                getCancelListener()?.onClick(dialog, 1)
            }
            dialogView.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
                dialog.dismiss()
                getConfirmListener()?.onClick(dialog, 2)
            }
            return dialog
        }

    }

}
