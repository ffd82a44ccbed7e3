/*
 * Runs one parse of a video link for an activity and shows the result. A share link is first
 * resolved to a video url by the TikTokUrlParser, and the share link is then looked up for a
 * no-watermark url; a direct url skips the first step. Results go into the shareLink,
 * directVideoUrl and noWatermarkUrl fields, which showDownloadDialog reads, so they must be set
 * before the dialog is built. When AppConfig supplies a localWebViewCallback, each stage reports
 * to its hooks instead of showing the loading dialog, download dialog or error toast.
 */
package me.vd.lib.browser.videoparse.tiktok

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.R
import me.vd.lib.browser.api.parse.TikTokVideoParseUtil
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.base.LoadingDialogHelper
import me.vd.lib.browser.videoparse.urlparsor.VideoUrlCallback
import me.vd.lib.browser.widget.dialog.WatermarkVideoDialog
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import net.shared.util.ToastUtils

/**
 * Both constructor values go to the parent; this class reads them back as context and
 * isInputByUser.
 */
class TikTokParseController(context: AppCompatActivity, isInputByUser: Boolean) :
    TikTokVideoParseUtil(context, isInputByUser) {

    private var shareLink: String? = null
    private var directVideoUrl: String? = null
    private var noWatermarkUrl: String? = null
    /**
     * Holds the url last handed to showDownloadDialog: the no-watermark url after a successful
     * lookup, the input url after a failed one.
     */
    private var lastParsedUrl: String? = null
    /**
     * Kept across parses so that a dialog still on screen is reused rather than stacked.
     */
    private var downloadDialog: WatermarkVideoDialog? = null
    private var downloadClickListener: WatermarkVideoDialog.DownloadClickListener? = null
    private val waterMarkHandler = TikTokUrlParser()

    /**
     * Exposes the same parser instance this controller sends its requests through.
     */
    val tikTokWaterMarkHandler: TikTokUrlParser
        get() = waterMarkHandler

    fun parseTikTokVideoUrl(
        url: String?,
        isShareLink: Boolean,
        downloadClickListener: WatermarkVideoDialog.DownloadClickListener?
    ) {
        // A null url ends the call with no callback, loading dialog or tracking.
        if (url == null) return
        // Only one of the two fields is overwritten; the other keeps its value from an earlier
        // call.
        if (!isShareLink) {
            directVideoUrl = url
        } else {
            shareLink = url
        }
        // Example: parsing share link S with a failed no-watermark lookup leaves lastParsedUrl as
        // S, so a second call with S reopens the dialog at once with the stored urls.
        if (TextUtils.equals(lastParsedUrl, if (isShareLink) shareLink else directVideoUrl)) {
            val localWebViewCallback = AppConfig.instance.localWebViewCallback
            localWebViewCallback?.onShowParseSuccess(context, url) ?: showDownloadDialog(url)
        } else {
            // Stored only on a fresh parse; the listener reaches a dialog only when
            // showDownloadDialog builds a new one.
            this.downloadClickListener = downloadClickListener
            GLog.d("show loadingDialog")

            // call LocalWebViewCallback#hookShowAnalyzeDialog
            AppConfig.instance.localWebViewCallback?.let {
                it.hookShowAnalyzeDialog()
            } ?: let {
                LoadingDialogHelper.showLoadingDialogFragment(
                    context,
                    context.getString(R.string.watermark_loading_parse),
                    false
                )
            }

            // Passed to the success and fail hooks so they can measure how long the parse took.
            val startTime = System.currentTimeMillis()
            val callback: VideoUrlCallback<String> = object : VideoUrlCallback<String> {
                override fun onSuccess(videoUrl: String) {
                    // For a direct url this is the value already stored; for a share link it is
                    // the url found in the page.
                    directVideoUrl = videoUrl
                    // Only a share link is resolved here. A direct url, or a null shareLink, passes
                    // "", substring fails, and the onError branch runs.
                    waterMarkHandler.getNoWatermarkUrlFromVideoShareUrl((if (isShareLink) shareLink else null) ?: "",
                        object : VideoUrlCallback<String> {
                            override fun onSuccess(noWatermarkUrl: String) {
                                // The lookup can finish after the activity is gone, so a finishing
                                // or destroyed activity drops the result instead of touching its
                                // dialogs.
                                if (context.isFinishing || context.isDestroyed) return
                                this@TikTokParseController.noWatermarkUrl = noWatermarkUrl
                                // call LocalWebViewCallback#hookOnParseSuccess
                                AppConfig.instance.localWebViewCallback?.let {
                                    it.hookOnParseSuccess(
                                        startTime,
                                        url,
                                        this@TikTokParseController.noWatermarkUrl!!,
                                        directVideoUrl ?: ""
                                    )
                                } ?: let {
                                    GLog.d("dismiss loadingDialog")
                                    LoadingDialogHelper.dismissLoadingDialogFragment(context)
                                    context.runOnUiThread { showDownloadDialog(noWatermarkUrl) }
                                }
                            }

                            override fun onError(errorCode: Int, errorMsg: String) {
                                if (context.isFinishing || context.isDestroyed) return
                                noWatermarkUrl = null
                                // call LocalWebViewCallback#hookOnParseSuccess
                                AppConfig.instance.localWebViewCallback?.let {
                                    it.hookOnParseSuccess(
                                        startTime,
                                        url,
                                        noWatermarkUrl ?: "",
                                        directVideoUrl ?: ""
                                    )
                                } ?: let {
                                    GLog.d("dismiss loadingDialog")
                                    LoadingDialogHelper.dismissLoadingDialogFragment(context)
                                    // Falls back to the input url so the dialog still offers the
                                    // plain video url.
                                    context.runOnUiThread { showDownloadDialog(url) }
                                }
                            }
                        })
                }

                // Reached only when the share page could not be loaded or held no video url; the
                // direct-url path never calls it.
                override fun onError(errorCode: Int, errorMsg: String) {
                    directVideoUrl = null
                    // call LocalWebViewCallback#hookOnParseFail
                    AppConfig.instance.localWebViewCallback?.let {
                        it.hookOnParseFail(startTime, url)
                    } ?: let {
                        GLog.d("dismiss loadingDialog")
                        LoadingDialogHelper.dismissLoadingDialogFragment(context)
                        context.runOnUiThread(ParseErrorRunnable(this@TikTokParseController, url))
                    }
                }

            }
            // The share-link request is asynchronous; the direct path runs the whole chain at once
            // on the calling thread, its inner error branch included.
            if (isShareLink) {
                waterMarkHandler.getWatermarkVideoDownloadUrl(shareLink!!, callback)
            } else {
                callback.onSuccess(directVideoUrl!!)
            }
        }
    }

    private fun showDownloadDialog(url: String) {
        lastParsedUrl = url
        // A dialog that is not on screen is built anew, so its share link and listener come from
        // this parse. Only the urls are refreshed on a dialog that is still shown.
        if (downloadDialog?.isAdded != true) {
            downloadDialog = WatermarkVideoDialog(shareLink ?: "")
            downloadDialog!!.onDownloadClickListener = downloadClickListener
        }
        // Runs for both new and reused dialogs, so a shown dialog picks up the urls of the latest
        // parse.
        downloadDialog!!.updateDownloadUrls(noWatermarkUrl, directVideoUrl)
        downloadDialog!!.show(context.supportFragmentManager, "video_chose")
    }

    /**
     * Passes no listener, so a fresh parse through this override clears any stored listener and a
     * dialog built afterwards has none.
     */
    override fun parseTikTokVideoUrl(url: String?, isShareLink: Boolean) {
        parseTikTokVideoUrl(url, isShareLink, null)
    }

    class ParseErrorRunnable constructor(
        private val parser: TikTokParseController,
        private val url: String
    ) : Runnable {
        /**
         * Tracking comes before the toast, whose text depends on whether the user entered the
         * link.
         */
        override fun run() {
            parser.eventParseFail(url)
            ToastUtils.showToast(
                parser.context, parser.context.getString(
                    if (parser.isInputByUser) R.string.watermark_parse_error
                    else R.string.web_browser_parse_error
                )
            )
        }
    }

    fun eventParseFail(url: String) {
        // Only page_url varies; the other two values are the same for every failure.
        val params = mutableMapOf<String, String>().apply {
            put("page_url", url)
            put("item_ID", "tiktok.com")
            put("video_type", "normal")
        }
        // When load yields null the event is skipped.
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("analysis_fail", params)
    }
}
