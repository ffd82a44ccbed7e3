/*
 * The dialog starts with only the share link and receives the two video URLs through
 * updateDownloadUrls, possibly while it is already showing. bind redraws both buttons and the "not
 * available" line from the current fields each time. A tap hands that button's URL to
 * BrowserDownloader, tells the listener, and closes the dialog.
 */
package me.vd.lib.browser.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import me.vd.lib.browser.R
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.browser.util.FileNameUtil

/**
 * The result of a TikTok link: download the video without watermark or as it is. A button whose
 * URL is unknown is hidden; with neither, "not available" shows. A tap starts the download (the
 * share link is its page) and tells the listener.
 */
class WatermarkVideoDialog() : DialogFragment() {

    interface DownloadClickListener {
        fun onDownloadClick(url: String, noWatermark: Boolean)
    }

    var onDownloadClickListener: DownloadClickListener? = null
    /**
     * Held in a field only, not in the arguments; the no-argument constructor leaves it "".
     */
    private var shareLink: String = ""
    private var noWatermarkUrl: String? = null
    private var directVideoUrl: String? = null

    constructor(shareLink: String) : this() {
        this.shareLink = shareLink
    }

    fun updateDownloadUrls(noWatermarkUrl: String?, directVideoUrl: String?) {
        this.noWatermarkUrl = noWatermarkUrl
        this.directVideoUrl = directVideoUrl
        // Before the view exists, the URLs are only stored and onCreateView binds them.
        view?.let { bind(it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_download_watermark_video, container, false)
        // The progress icon, ad area and diversion block of the shared layout stay hidden here.
        view.findViewById<View>(R.id.pb_media_icon).visibility = View.GONE
        view.findViewById<View>(R.id.vgAd).visibility = View.GONE
        view.findViewById<View>(R.id.cl_diversion_root).visibility = View.GONE
        bind(view)
        return view
    }

    private fun bind(view: View) {
        bindButton(view.findViewById(R.id.tv_download_no_watermark), noWatermarkUrl, true)
        bindButton(view.findViewById(R.id.tv_download_watermark), directVideoUrl, false)
        view.findViewById<View>(R.id.tv_not_available).visibility =
            if (noWatermarkUrl.isNullOrEmpty() && directVideoUrl.isNullOrEmpty()) View.VISIBLE else View.GONE
    }

    private fun bindButton(button: TextView, url: String?, noWatermark: Boolean) {
        button.visibility = if (url.isNullOrEmpty()) View.GONE else View.VISIBLE
        button.setOnClickListener {
            // Matches the hidden state: an empty URL does nothing.
            if (url.isNullOrEmpty()) return@setOnClickListener
            // Every download gets the same file name, the share link as its page, size 0, no
            // headers and an MP4 type.
            BrowserDownloader.getInstance().startDownloadTask(
                requireContext(), url, FileNameUtil.onNameVideo("tiktok"), shareLink,
                0L, "", emptyMap(), "video/mp4"
            )
            // The listener hears of the tap only after the task was handed to BrowserDownloader;
            // then the dialog closes.
            onDownloadClickListener?.onDownloadClick(url, noWatermark)
            dismissAllowingStateLoss()
        }
    }
}
