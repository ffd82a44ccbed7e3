/*
 * Handles the two buttons of the download guide dialog for one video whose size and request
 * headers are fixed when the handler is built. Both buttons log an analytics event with the same
 * fields. Download also starts the task through the shared downloader, then either animates the
 * dialog away or dismisses it.
 */
package me.vd.lib.browser.webview

import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.browser.util.CheckUtil
import me.vd.lib.browser.widget.dialog.DownloadGuideDialog
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader

import okhttp3.Headers

class DownloadGuideClickHandler(private val mActivity: WebviewActivity?, private val mSize: Long, private val mHeaders: Headers) : DownloadGuideDialog.DownloadGuideListener {
    override fun onClickCancel() {
        // The map keeps fields in insertion order, and only the event name differs from
        // onClickDownload.
        val map = LinkedHashMap<String, String>()
        map["content_form"] = "video"
        map["content_size"] = "$mSize"
        map["video_type"] = CheckUtil.getVideoType(mActivity!!.pageUrl)
        val locale = mActivity.resources.configuration.locale
        val language = locale.language
        map["language"] = language
        map["item_ID"] = mActivity.pageUrl ?: ""
        val dataTracker = ServiceLoader.load(IDataTracker::class.java)
        dataTracker?.logEvent("video_download_cancel", map)
    }

    override fun onClickDownload() {
        val map = LinkedHashMap<String, String>()
        map["content_form"] = "video"
        map["content_size"] = "$mSize"
        map["video_type"] = CheckUtil.getVideoType(mActivity!!.pageUrl)
        val locale = mActivity.resources.configuration.locale
        val language = locale.language
        map["language"] = language
        map["item_ID"] = mActivity.pageUrl ?: ""
        val dataTracker = ServiceLoader.load(IDataTracker::class.java)
        dataTracker?.logEvent("video_download", map)

        //start download
        BrowserDownloader.getInstance().setListener(mActivity.downloadListener)
        val isDownload: Boolean = BrowserDownloader.getInstance().startDownloadTask(
            mActivity, mActivity.videoUrl!!,
            mActivity.downloadTitle!!, mActivity.downloadUrl!!, mHeaders)
        // A started task hands the dialog to the animation activity; otherwise the dialog is
        // dismissed, allowing state loss so this works after the state is saved.
        if (isDownload) {
            DownloadFileAnimActivity.playAnim(mActivity, mActivity.downloadGuideDialog)
        } else {
            mActivity.downloadGuideDialog?.dismissAllowingStateLoss()
        }
    }
}
