/*
 * newInstance puts name, site and size into the arguments, so they survive re-creation; the
 * listener is a plain field and is not in them. onCreateView reads the arguments back, hides the
 * thumbnail spinner and the diversion block, and connects the two buttons to the listener. It then
 * asks the ad service for a native ad in fl_ad.
 */
package me.vd.lib.browser.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import android.widget.FrameLayout
import me.vd.lib.ad.api.IAdController
import me.vd.lib.browser.R
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.service.loader.ServiceLoader
import net.shared.util.FileSizeFormatter

/**
 * Asks before a page's video is downloaded: shows its name, site and size, with Cancel and
 * Download, and a native ad when the host's ad policy allows it. Cancel closes the dialog;
 * Download leaves closing to the listener (it animates the dialog away once the download started).
 */
class DownloadGuideDialog : DialogFragment() {

    var listener: DownloadGuideListener? = null

    companion object {
        private const val KEY_NAME = "name"
        private const val KEY_FROM = "from"
        private const val KEY_SIZE = "size"

        /** The native ad below the download dialog (same place as the app's own download dialog). */
        private const val AD_POSITION = 4002
        private const val AD_TYPE_NATIVE = 2

        fun newInstance(name: String?, from: String?, size: Long, listener: DownloadGuideListener): DownloadGuideDialog {
            val dialog = DownloadGuideDialog()
            dialog.arguments = Bundle().apply {
                putString(KEY_NAME, name)
                putString(KEY_FROM, from)
                putLong(KEY_SIZE, size)
            }
            dialog.listener = listener
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_download_guide, container, false)
        // With no arguments, an empty Bundle gives null texts and size 0.
        val args = arguments ?: Bundle()
        view.findViewById<TextView>(R.id.tvDownloadMediaName).text = args.getString(KEY_NAME)
        view.findViewById<TextView>(R.id.tvDownloadMediaFrom).text = args.getString(KEY_FROM)
        val size = args.getLong(KEY_SIZE)
        val sizeView = view.findViewById<TextView>(R.id.tvDownloadMediaSize)
        // Size 0, as from an unknown Content-Length, hides the line; any larger size is shown
        // through FileSizeFormatter.
        sizeView.visibility = if (size > 0) View.VISIBLE else View.GONE
        sizeView.text = FileSizeFormatter.formatFileSize(size)
        view.findViewById<ProgressBar>(R.id.pbLoadingThumb).visibility = View.GONE
        view.findViewById<View>(R.id.cl_diversion_root).visibility = View.GONE
        // Cancel tells the listener first and then always closes. The state-loss variant still
        // closes after onSaveInstanceState.
        view.findViewById<View>(R.id.tvDownloadCancel).setOnClickListener {
            listener?.onClickCancel()
            dismissAllowingStateLoss()
        }
        view.findViewById<View>(R.id.tvDownloadStart).setOnClickListener {
            val downloadListener = listener
            // Without a listener, Download only closes the dialog. With one, the dialog stays open
            // until the listener closes it.
            if (downloadListener == null) dismissAllowingStateLoss() else downloadListener.onClickDownload()
        }
        // An ad shows only when the host's ad policy allows this position.
        val ad = AppConfig.getInstance().adCallback
        // isShowAd is the global switch and checkShowAdByPosition the switch for this position;
        // both must hold. A missing adCallback means no ad.
        if (ad != null && ad.isShowAd && ad.checkShowAdByPosition(AD_POSITION)) {
            // With no IAdController implementation loaded, no ad is requested.
            ServiceLoader.load(IAdController::class.java)
                ?.loadNativeAd(activity, AD_POSITION, AD_TYPE_NATIVE, view.findViewById<FrameLayout>(R.id.fl_ad))
        }
        return view
    }

    /**
     * In the browser this is DownloadGuideClickHandler; its onClickDownload has to close the
     * dialog itself.
     */
    interface DownloadGuideListener {
        fun onClickCancel()

        fun onClickDownload()
    }
}
