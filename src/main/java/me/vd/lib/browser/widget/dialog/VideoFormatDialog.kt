/*
 * The URLs travel in the arguments and become labelled MediaFormat items each time the dialog is
 * built. A tap passes the matching item to listener, after which AlertDialog closes itself.
 */
package me.vd.lib.browser.widget.dialog

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import me.vd.lib.browser.R

/**
 * Lets the user pick one of the videos a page loaded (its formats or qualities) before the
 * download.
 */
class VideoFormatDialog : DialogFragment() {

    /** One video of the page. */
    data class MediaFormat(val url: String?, val name: String)

    interface OnFormatSelectedListener {
        fun onFormatSelected(format: MediaFormat)
    }

    var listener: OnFormatSelectedListener? = null

    companion object {
        private const val KEY_URLS = "urls"

        fun newInstance(urls: ArrayList<String>): VideoFormatDialog {
            val dialog = VideoFormatDialog()
            dialog.arguments = Bundle().apply { putStringArrayList(KEY_URLS, urls) }
            return dialog
        }
    }

    private fun formats(): List<MediaFormat> =
        (arguments?.getStringArrayList(KEY_URLS) ?: arrayListOf()).mapIndexed { i, url ->
            MediaFormat(url, "${i + 1}. " + (Uri.parse(url).lastPathSegment ?: url))
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The click lambda indexes this same list, so a tapped label and the item passed on always
        // match.
        val formats = formats()
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.download)
            .setItems(formats.map { it.name }.toTypedArray()) { _, which ->
                listener?.onFormatSelected(formats[which])
            }
            .create()
    }
}
