/*
 * Completes a download of the chosen media format once its header request returns, running all UI
 * work on the main thread. On success it starts the task through the shared downloader with the
 * format's URL and the received headers, or an empty set when none came. It then hands the format
 * dialog to the animation or dismisses it. On failure it records a parse failure and shows a
 * toast. Both paths close the loading dialog, and neither acts once the activity is finishing or
 * destroyed.
 */
package me.vd.lib.browser.webview

import java.io.IOException

import me.vd.lib.browser.R
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.download.utils.DownloadUtils
import me.vd.lib.log.glog.GLog
import net.shared.util.ToastUtils

import okhttp3.Call
import okhttp3.Headers

class VideoFormatCallback(private val mActivity: WebviewActivity?, private val mLoadingDialog: LoadingDialogFragment) : DownloadUtils.HeaderInfoCallback {
    override fun onResponse(call: Call, headers: Headers?) {
        if (mActivity == null || mActivity.isFinishing || mActivity.isDestroyed) {
            return
        }
        mActivity.runOnUiThread {
            BrowserDownloader.getInstance().setListener(mActivity.downloadListener)
            val isDownload: Boolean = BrowserDownloader.getInstance().startDownloadTask(
                mActivity, mActivity.mediaFormats!!.url!!,
                mActivity.downloadTitle!!, mActivity.downloadUrl!!, headers ?: Headers.Builder().build()
            )
            if (isDownload) {
                DownloadFileAnimActivity.playAnim(mActivity, mActivity.formatDialog)
            } else {
                mActivity.formatDialog?.dismissAllowingStateLoss()
            }
            // The loading dialog closes in both cases, also once the activity's state is saved.
            mLoadingDialog.dismissAllowingStateLoss()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        if (mActivity == null || mActivity.isFinishing || mActivity.isDestroyed) {
            return
        }
        GLog.e("get error", e)
        mActivity.runOnUiThread {
            mActivity.eventParseFail()
            ToastUtils.showToast(mActivity, mActivity.getString(R.string.tip_download_failed))
            mLoadingDialog.dismissAllowingStateLoss()
        }
    }
}
