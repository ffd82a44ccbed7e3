/*
 * Receives the result of a header request made while a loading dialog shows, and runs all UI work
 * on the main thread. On success it opens the download dialog with the received headers, or an
 * empty set when none came, then closes the loading dialog. On failure it records a parse failure,
 * shows a toast and closes the loading dialog.
 */
package me.vd.lib.browser.webview

import java.io.IOException

import me.vd.lib.browser.R
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.download.utils.DownloadUtils
import me.vd.lib.log.glog.GLog
import net.shared.util.ToastUtils

import okhttp3.Call
import okhttp3.Headers

class ShowDownloadDialogCallback(private val mActivity: WebviewActivity?, private val mLoadingDialog: LoadingDialogFragment) : DownloadUtils.HeaderInfoCallback {
    override fun onResponse(call: Call, headers: Headers?) {
        // Skips all UI work if the activity is gone or closing, as on failure.
        if (mActivity == null || mActivity.isFinishing || mActivity.isDestroyed) {
            return
        }
        mActivity.runOnUiThread {
            mActivity.showDownloadDialog(headers ?: Headers.Builder().build())
            mLoadingDialog.dismiss()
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
            mLoadingDialog.dismiss()
        }
    }

}
