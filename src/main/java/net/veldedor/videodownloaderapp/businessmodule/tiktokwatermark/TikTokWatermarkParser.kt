/*
 * Turns a video link into a watermark dialog that shows the video's author and description.
 * parseUrl shows a loading dialog and asks VideoUrlParser for the author. ParseResultHandler
 * stores that author, takes the video id from the URL and chains a second lookup, whose
 * ParseCallbackAdapter stores the description. Both outcomes go through scheduleDialog or
 * scheduleDismiss. When the ad check for position 4000 passes, these keep the loading dialog up
 * until a configured loading time has passed since the request began. userName, description and
 * lastUrl live on the parser instance, so a repeated URL skips both lookups.
 */
package net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.home.search.parser.VideoUrlParser
import net.veldedor.videodownloaderapp.home.search.urlparsor.VideoParseCallback
import net.veldedor.videodownloaderapp.widget.dialog.WatermarkVideoDialog

class TikTokWatermarkParser(private val baseActivity: BaseActivity) {
    private val enabled = true
    private val urlFetcher = VideoUrlParser()

    /**
     * URL whose dialog was last shown; parseUrl with the same URL reopens the dialog using the
     * stored userName and description.
     */
    private var lastUrl: String? = null
    /**
     * Latest URL given to parseUrl; the video id is read from this field when the author lookup
     * succeeds.
     */
    private var currentUrl: String? = null
    /**
     * Filled by the lookup callbacks and set to null on failure; showWatermarkDialog shows null as
     * an empty string.
     */
    private var userName: String? = null
    private var description: String? = null

    /**
     * Created on the first show and reused afterwards, so its constructor URL and headersCallback
     * come from that first call; later shows only refresh the texts through setUrls.
     */
    private var watermarkDialog: WatermarkVideoDialog? = null
    private var dialogListener: WatermarkVideoDialog.HeadersCallback? = null
    fun parseUrl(originalUrl: String?) {
        if (originalUrl == null) return
        currentUrl = originalUrl
        // lastUrl starts as null and currentUrl is non-null here, so the first call always goes on
        // to the lookup.
        if (TextUtils.equals(lastUrl, currentUrl)) {
            showWatermarkDialog(originalUrl)
            return
        }
        dialogListener = null
        baseActivity.showAnalyzeDialogWithTimeout(
            baseActivity.getString(R.string.watermark_loading_parse))
        // The start time feeds the delay math in scheduleDialog and scheduleDismiss, so the wait
        // counts from the request and not from the callback.
        val startTime = System.currentTimeMillis()
        val parseResultHandler = ParseResultHandler(this, startTime, originalUrl)
        // 获取视频作者
        urlFetcher.fetchUserNameAndDescription(originalUrl, parseResultHandler)
    }

    private fun showWatermarkDialog(originalUrl: String) {
        lastUrl = originalUrl
        ParsedUrlCache.addParsedUrl(originalUrl)
        if (watermarkDialog == null) {
            watermarkDialog = WatermarkVideoDialog(originalUrl)
            watermarkDialog?.headersCallback = dialogListener
        }
        watermarkDialog?.setUrls(description ?: "", userName ?: "")
        watermarkDialog?.show(baseActivity.supportFragmentManager, "video_chose")
    }

    companion object {
        /**
         * This set lives in the companion, so every parser instance shares it; adding the same URL
         * twice keeps a single entry.
         */
        private val parsedUrls = HashSet<String>()
        fun clearState(){
        }
        object ParsedUrlCache {
            fun addParsedUrl(url: String) {
                parsedUrls.add(url)
            }

            fun contains(url: String) = parsedUrls.contains(url)
        }
        class ParseResultHandler(
            private val parser: TikTokWatermarkParser,
            private val startTime: Long,
            private val url: String
        ) : VideoParseCallback<String?> {
            override fun onSuccess(result: String?) {
                parser.userName = result
                val currentUrl = parser.currentUrl ?: ""
                val descriptionCallback = ParseCallbackAdapter(this)
                try {
                    val awemeDetailCallback = VideoUrlParser.AwemeDetailCallback(
                        parser.urlFetcher, descriptionCallback
                    )
                    // the video id runs from "/video/" up to the query string
                    val videoId = currentUrl.substringAfter("/video/", "")
                        .substringBefore('?')
                    // For example, .../video/123?lang=en gives 123. A URL without /video/ gives an
                    // empty id and takes the onError branch.
                    GLog.d("videoId = $videoId")
                    if (videoId.isNotEmpty()) {
                        awemeDetailCallback.onSuccess(videoId)
                    } else {
                        awemeDetailCallback.onError(-1, "")
                    }
                } catch (e: Exception) {
                    // Any exception still ends in the dialog, only with a null description.
                    descriptionCallback.onError(-1, e.message ?: "")
                }
            }

            /**
             * A failed author lookup never shows the watermark dialog; it only ends the loading
             * dialog.
             */
            override fun onError(code: Int, msg: String) {
                parser.userName = null
                scheduleDismiss(parser, startTime)
            }

            class ParseCallbackAdapter(private val handler: ParseResultHandler) :
                VideoParseCallback<String?> {
                override fun onSuccess(result: String?) {
                    handler.parser.description = result
                    scheduleDialog(handler.parser, handler.startTime, handler.url)
                }

                override fun onError(code: Int, msg: String) {
                    handler.parser.description = null
                    scheduleDialog(handler.parser, handler.startTime, handler.url)
                }
            }
        }
        private class ParseTimeoutTask(private val parser: TikTokWatermarkParser) : Runnable {
            override fun run() {
                parser.baseActivity.dismissAnalyzeDialog()
                clearState()
            }
        }

        private class ShowDialogTask(
            private val parser: TikTokWatermarkParser,
            private val url: String
        ) : Runnable {
            override fun run() {
                parser.baseActivity.dismissAnalyzeDialog()
                parser.showWatermarkDialog(url)
            }
        }

        private fun scheduleDismiss(parser: TikTokWatermarkParser, startTime: Long) {
            val loadingTime =
                MyApplication.getAppConfig().ad.getAppAdConfigByPosition(4000)?.tiktokVideoParseConfigBean?.tiktokLoadingTime ?: 3000
            // Example: with a loading time of 3000 and a request that began 1200 ms ago, the delay
            // is 1800 ms. If more time has passed, the negative delay is clamped to 0.
            val delay = loadingTime - System.currentTimeMillis() + startTime
            if (MyApplication.getAppConfig().ad.checkShowAdByPosition(4000)) {
                Handler(Looper.getMainLooper())
                    .postDelayed(ParseTimeoutTask(parser), if (delay < 0) 0 else delay)
            } else {
                parser.baseActivity.dismissAnalyzeDialog()
            }
        }

        private fun scheduleDialog(parser: TikTokWatermarkParser, startTime: Long, url: String) {
            val loadingTime =
                MyApplication.getAppConfig().ad.getAppAdConfigByPosition(4000)?.tiktokVideoParseConfigBean?.tiktokLoadingTime ?: 3000
            var delay = loadingTime - System.currentTimeMillis() + startTime
            if (MyApplication.getAppConfig().ad.checkShowAdByPosition(4000)) {
                Handler(Looper.getMainLooper())
                    .postDelayed(ShowDialogTask(parser, url), if (delay < 0) 0 else delay)
            } else {
                // Without the ad check there is no wait: the loading dialog closes and the
                // watermark dialog opens as soon as the description step finishes.
                parser.baseActivity.dismissAnalyzeDialog()
                parser.showWatermarkDialog(url)
            }
        }
    }
}
