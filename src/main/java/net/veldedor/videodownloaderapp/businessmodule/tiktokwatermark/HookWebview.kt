/*
 * Drives the dialogs and the download step around parsing a video page inside a WebviewActivity. A
 * shared HookWebview holds the activity context and the analyze, loading and watermark dialogs,
 * which callers set directly. The nested Runnable tasks close the dialogs, then show either an
 * error toast or the watermark dialog with the parsed title and download URL. When a download is
 * picked in that dialog, it calls back onHeadersReceived, which logs an event and starts the
 * download through BrowserDownloader. Each step returns early when the context is null or its
 * activity is destroyed.
 */
package net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.log.api.EventNames
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.util.ActivityStateHelper
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.dialog.AnalyzeDialog
import net.veldedor.videodownloaderapp.widget.dialog.LoadingDialog
import net.veldedor.videodownloaderapp.widget.dialog.WatermarkVideoDialog
import okhttp3.Headers

class HookWebview : WatermarkVideoDialog.HeadersCallback {
    var context: Context? = null
    var watermarkDialog: WatermarkVideoDialog? = null
    var loadingDialog: LoadingDialog? = null
    var analyzeDialog: AnalyzeDialog? = null
    private var pageUrl: String? = null
    private val downloadListener = object : BrowserDownloader.DownloadListener {
        override fun onStartDownload() {}
    }

    /**
     * Posts to the main looper so callers on any thread can use it. If position 4000 has no config
     * or shows ads, only the analyze dialog is closed, and only while its state is not yet saved,
     * since dismissing a fragment after that throws. Otherwise only the loading dialog is closed,
     * one more main-loop turn later.
     */
    fun dismissDialogs() {
        if (context == null) {
            GLog.w("HookWebview", "dismissAnalyzeDialog context is null")
            return
        }
        if (isActivityDestroyed(context!!)) return
        Handler(Looper.getMainLooper()).post {
            val adInfo = MyApplication.app.appConfig.ad.getAppAdConfigByPosition(4000)
            if (adInfo == null || adInfo.isShowAd) {
                if (analyzeDialog != null) {
                    if (!analyzeDialog!!.isStateSaved) {
                        analyzeDialog?.dismiss()
                    }
                }
                return@post
            }
            // The context is checked again because it may have been cleared between posting and
            // running.
            if (context == null) {
                GLog.w("HookWebview", "dismissLoadingDialog context is null")
                return@post
            }
            if (!isActivityDestroyed(context!!)) {
                Handler(Looper.getMainLooper()).post { loadingDialog?.dismiss() }
            }
        }
    }

    class DismissAndShowErrorTask(private val hook: HookWebview) : Runnable {
        override fun run() {
            hook.dismissDialogs()
            showParseError(hook)
        }
    }

    /**
     * Logs the failure before closing the dialogs and showing the error toast.
     */
    class ReportFailTask(private val hook: HookWebview, private val pageUrl: String?) : Runnable {
        override fun run() {
            reportAnalysisFail(pageUrl)
            hook.dismissDialogs()
            showParseError(hook)
        }
    }

    class ShowParseSuccessTask(private val hook: HookWebview, private val pageUrl: String, private val videoTitle: String, private val downloadUrl: String) : Runnable {
        override fun run() {
            hook.dismissDialogs()
            showParseSuccess(hook, pageUrl, videoTitle, downloadUrl)
        }
    }

    /**
     * Runs the same steps as ShowParseSuccessTask.
     */
    class ShowParseSuccessDelayedTask(private val hook: HookWebview, private val pageUrl: String, private val videoTitle: String, private val downloadUrl: String) : Runnable {
        override fun run() {
            hook.dismissDialogs()
            showParseSuccess(hook, pageUrl, videoTitle, downloadUrl)
        }
    }

    /**
     * Requires the context to be a WebviewActivity whose downloadTitle and downloadWebsiteUrl are
     * set, because both are cast and force-unwrapped. A null url ends the call without logging.
     */
    override fun onHeadersReceived(url: String?, headers: Headers) {
        if (context == null) {
            GLog.w("HookWebview", "onWatermarkDialogDownloadClick context is null")
            return
        }
        if (url == null) {
            return
        }
        if (isActivityDestroyed(context!!)) {
            return
        }
        pageUrl = (context as WebviewActivity).downloadWebsiteUrl
        val dataTracker = ServiceLocator.getService(IDataTracker::class.java)
        dataTracker?.onDTEvent(EventNames.video_download, url, pageUrl ?: "", "", "")
        // The listener is set again on the shared downloader before each task starts.
        BrowserDownloader.getInstance().listener = downloadListener
        BrowserDownloader.getInstance().startDownloadTask(
            context!!, url,
            (context as WebviewActivity).downloadTitle!!,
            (context as WebviewActivity).downloadWebsiteUrl!!,
            headers
        )
    }

    companion object {
        @get:JvmName("instanceProp")
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HookWebview()
        }
        fun getInstance() = instance

        /**
         * Sends analysis_fail, recording a null page URL as an empty string.
         */
        fun reportAnalysisFail(pageUrl: String?) {
            val map = mutableMapOf<String, String>()
            map["page_url"] = pageUrl ?: ""
            map["item_ID"] = "tiktok.com"
            map["video_type"] = "normal"
            ServiceLocator.getService(IDataTracker::class.java)?.logEvent("analysis_fail", map)
        }

        /**
         * Casts to FragmentActivity, so any other context type throws ClassCastException.
         */
        fun isActivityDestroyed(context: Context): Boolean {
            if (ActivityStateHelper.isActivityDestroyed(context as FragmentActivity)) {
                GLog.w("HookWebview", "Activity  is destory")
                return true
            }
            return false
        }

        fun showParseSuccess(hook: HookWebview, pageUrl: String, videoTitle: String, downloadUrl: String) {
            if (hook.context == null) {
                GLog.w("HookWebview", "showParseSuccess context is null")
                return
            }
            if (isActivityDestroyed(hook.context!!)) return
            // The page URL is added to the parsed cache before the dialog is shown.
            TikTokWatermarkParser.Companion.ParsedUrlCache.addParsedUrl(pageUrl)
            // The dialog is built once, with the first page URL and this hook as its headers
            // callback. Later calls only update its title and download URL.
            if (hook.watermarkDialog == null) {
                hook.watermarkDialog = WatermarkVideoDialog(pageUrl)
                hook.watermarkDialog!!.headersCallback = hook
            }
            hook.watermarkDialog!!.setUrls(videoTitle, downloadUrl)
            hook.watermarkDialog!!.show((hook.context as FragmentActivity).supportFragmentManager, "video_chose")
        }

        fun showParseError(hook: HookWebview) {
            if (hook.context == null) {
                GLog.w("HookWebview", "showParseError context is null")
                return
            }
            if (isActivityDestroyed(hook.context!!)) {
                return
            }
            ToastUtils.showToast(hook.context!!, hook.context!!.getString(R.string.web_browser_parse_error))
        }
    }
}
