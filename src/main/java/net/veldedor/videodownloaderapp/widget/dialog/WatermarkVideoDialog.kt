/*
 * Offers a shared video as two downloads, one without a watermark and one with it, inside a bottom
 * dialog, and tracks each download's progress on screen. setUrls stores the two addresses and
 * refreshButtons redraws the buttons. A click logs an event, then requestHeadersAndDownload
 * fetches the response headers and startDownloadWithHeaders either hands them to headersCallback
 * or starts a BrowserDownloader task. Download callbacks reach the dialog both as the downloader's
 * listener and through FileManager's listener list, and each is matched by URL to decide which row
 * changes. Native banner ads and a placement 4007 ad depend on the app's ad config and on
 * isInFreeDownloadWindow.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import me.dt.imageloader.ImageLoadCallback
import me.dt.imageloader.ImageLoader
import me.dt.libbase.mmkv.MmkvManager
import me.dt.nativeadlibary.ad.AdCallbackListener
import me.dt.nativeadlibary.ad.ErrorMsg
import me.dt.nativeadlibary.ad.data.BaseNativeAdData
import me.dt.nativeadlibary.view.NativeAdBannerView
import me.vd.lib.ad.api.IAdCallback
import me.vd.lib.ad.api.IAdCheck
import me.vd.lib.ad.api.IAdController
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.browser.util.FileNameUtil
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.utils.DownloadUtils
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.shared.util.DeviceInfo
import net.shared.util.FileSizeFormatter
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.file.browse.VideoPlayActivity
import net.veldedor.videodownloaderapp.model.vo.AppAdConfig
import net.veldedor.videodownloaderapp.other.AdHelper
import net.veldedor.videodownloaderapp.util.IdFilter
import net.veldedor.videodownloaderapp.util.ServiceLocator
import okhttp3.Call
import okhttp3.Headers
import java.io.File
import java.io.IOException
import kotlin.math.max

/**
 * 下载无水印视频对话框
 */
class WatermarkVideoDialog(shareUrl: String) : BottomFragmentDialog(), View.OnClickListener,
    BrowserDownloader.DownloadListener,
    FileManager.DownloadStatusListener {
    /**
     * Set in onAttach; the inflater, colour lookups, toasts and runOnUiThread calls all
     * force-unwrap it, so they only work while the dialog is attached.
     */
    private var context: Context? = null
    private var rootView: View? = null
    /**
     * Download callbacks compare their URL against this and watermarkUrl, so a callback for any
     * other URL leaves the screen unchanged.
     */
    private var noWatermarkUrl: String? = null
    private var watermarkUrl: String? = null
    private var noWatermarkButton: TextView? = null
    private var watermarkButton: TextView? = null
    private var mediaTypeIcon: ImageView? = null
    private var readyContainer: View? = null
    private var notAvailableView: View? = null
    private var mediaIconProgress: ProgressBar? = null
    private var noWatermarkProgress: ProgressBar? = null
    private var watermarkProgress: ProgressBar? = null
    private var noWatermarkSuccessText: TextView? = null
    private var noWatermarkFailedText: TextView? = null
    private var watermarkSuccessText: TextView? = null
    private var watermarkFailedText: TextView? = null
    /**
     * Kept for the Referer header sent with both the header request and the download.
     */
    private var shareUrl: String
    /**
     * Fixed site values passed to the downloader and to the file-name helper for every task this
     * dialog starts.
     */
    private val siteUrl = "http://www.tiktok.com"
    private val siteName = "tiktok"
    /**
     * Shared manager that retryDownloadTask and startOrFetchDownload search for an existing task
     * by URL.
     */
    private val downloadManager = BrowserDownloadManager.getInstance()
    /**
     * Callbacks for the banner ad. The tip text is shown only after a load or an impression whose
     * ad type passes IdFilter.
     */
    private val adListener = object : AdCallbackListener {
        override fun onLoadSuccess(nativeAdData: BaseNativeAdData?) {
            if (nativeAdData != null) {
                // A null ad result does nothing, so the tip stays in the state that
                // createContentView left it.
                if (IdFilter.isIdNotInList(nativeAdData.adType)) {
                    //广告显示成功，显示提示信息
                    rootView?.findViewById<TextView>(R.id.tvAdTip)?.visibility = View.VISIBLE
                }
            }
        }

        override fun onLoadNoCacheFailed(errorMsg: ErrorMsg<*>) {


        }

        override fun onLoadFailed(errorMsg: ErrorMsg<*>) {
            // When the banner fails, it is switched to view type 1 and loaded again. The listener
            // is cleared first, so a failure of that second load does not come back here and
            // reload again.
            if (rootView?.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView) != null) {
                //banner广告显示失败，非激励广告显示失败，显示激励广告
                GLog.i("v1.0.3 ADLog 非激励广告显示失败，显示激励广告")
                rootView?.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)?.setAdCallbackListener(
                    null
                )
                rootView?.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)
                    ?.setAdViewType(1)
                rootView?.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)?.loadAd()
                rootView?.findViewById<TextView>(R.id.tvAdTip)?.visibility = View.GONE
            }

        }

        override fun onImpression(adType: Int) {

            if (IdFilter.isIdNotInList(adType)) {
                //广告显示成功，显示提示信息
                rootView?.findViewById<TextView>(R.id.tvAdTip)?.visibility = View.VISIBLE
            }
        }

        // Only download-type ads that pass IdFilter store the click time in MMKV under the shared
        // key; every other click is ignored here.
        override fun onClick(adType: Int, isDownLoadType: Boolean) {
            if (isDownLoadType) {
                if (IdFilter.isIdNotInList(adType)) {
                    GLog.i("v1.0.3 ADLog 点击的广告isDownLoadType = $isDownLoadType")
                    val mmkvManager = MmkvManager.getInstance()
                    mmkvManager.put(
                        "KEY_AD_PRE_CLICK_INSTALL_AD_TIME", System.currentTimeMillis()
                    )
                }
            }
        }


        override fun onLoadSuccess(nativeAdData: BaseNativeAdData?, adView: View?) {
        }

    }

    init {
        // shareUrl is saved here for use as the Referer in later requests.
        this.recreateDialog = false
        this.shareUrl = shareUrl
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.context = context
    }

    override fun createContentView(): View {
        // The view is inflated once and cached, so later calls reuse the same views and listeners.
        // refreshButtons runs only on that first inflation.
        if (rootView == null) {
            rootView = LayoutInflater.from(context!!).inflate(
                R.layout.dialog_download_watermark_video, null
            )
            rootView?.let {
                val noWatermarkView = rootView!!.findViewById<TextView>(R.id.tv_download_no_watermark)
                noWatermarkView.setOnClickListener(this)
                rootView!!.findViewById<TextView>(R.id.tv_download_watermark)
                    .setOnClickListener(this)
                noWatermarkButton = rootView!!.findViewById(R.id.tv_download_no_watermark)
                watermarkButton = rootView!!.findViewById(R.id.tv_download_watermark)
                mediaTypeIcon = rootView!!.findViewById(R.id.ivDownloadMediaType)
                readyContainer = rootView!!.findViewById(R.id.layout_download_ready)
                notAvailableView = rootView!!.findViewById(R.id.tv_not_available)
                mediaIconProgress = rootView!!.findViewById(R.id.pb_media_icon)
                noWatermarkProgress = rootView!!.findViewById(R.id.pb_download_no_watermark)
                watermarkProgress = rootView!!.findViewById(R.id.pb_download_watermark)
                noWatermarkSuccessText =
                    rootView!!.findViewById(R.id.tv_download_no_watermark_success)
                noWatermarkFailedText = rootView!!.findViewById(R.id.tv_download_no_watermark_failed)
                watermarkSuccessText = rootView!!.findViewById(R.id.tv_download_watermark_success)
                watermarkFailedText = rootView!!.findViewById(R.id.tv_download_watermark_failed)
            }
            // Called here as well as from setUrls, so URLs set before the views existed are drawn
            // once the views are found.
            refreshButtons()
        }
        // The ad area is evaluated again on every call, unlike the cached views above.
        rootView?.let {
            if (ImportFlowConfigHelper.isImportFlowEnabled()) {
                // 隐藏广告，展示导流视图
                rootView?.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)?.isVisible =
                    false
                rootView?.findViewById<ConstraintLayout>(R.id.cl_diversion_root)?.isVisible = true

                // 控制广告标签显示
                rootView?.findViewById<ImageView>(R.id.iv_ad_tag)?.visibility =
                    if (ImportFlowConfigHelper.isShowAd()) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                // Clicking the diversion area logs the tracking event and then opens the
                // configured import-flow URL.
                rootView?.findViewById<ConstraintLayout>(R.id.cl_diversion_root)
                    ?.setOnClickListener {
                        // 通用入口点击事件上报
                        ServiceLocator.get(IDataTracker::class.java)
                            ?.logEvent("gp002_tiktok_download_ad003", null)

                        // 打开导流地址
                        AdHelper.openUrl(getContext()!!, ImportFlowConfigHelper.getImportFlowUrl())
                    }
            } else {
                /**
                 * 条件1：是否看过激励视频（hasPlayAdVideo）
                 * 条件2：是否处于免费下载时间内
                 * 看过激励视频且不在免费下载时间内时显示非激励广告
                 * */
                if (MyApplication.appConfig.ad.checkShowAdByPosition(4001)) {
                    it.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)
                        ?.canRefreshAd(false)
                    it.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)?.isAlive = false
                    it.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)
                        ?.setPlacement(4001)
                    // With no IAdCheck registered, isIncentive falls back to false, which takes
                    // the view type 1 branch with the tip hidden.
                    val adCheck: IAdCheck? = ServiceLocator.get(IAdCheck::class.java)

                    val isIncentive = adCheck?.hasPlayAdVideo() ?: false
                    // True only when hasPlayAdVideo is true and the free-download window has
                    // ended, for example when the install time is older than the configured number
                    // of days.
                    val isNeedShowIncentive = isIncentive && !isInFreeDownloadWindow()
                    if (isNeedShowIncentive) {
                        GLog.i("v1.0.3 ADLog 显示非激励广告")
                    } else {
                        GLog.i("v1.0.3 ADLog 不显示非激励广告（条件1：是否看过30秒视频:${isIncentive},条件2:是否处于免费下载中${isInFreeDownloadWindow()}）")
                    }

                    // 若不需要激励广告，则设置非激励广告（普通广告）
                    if (isNeedShowIncentive) {
                        // This branch attaches adListener and uses view type 6. The tip text is
                        // filled in now but only becomes visible through adListener.
                        it.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)
                            ?.setAdCallbackListener(adListener)
                        rootView?.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)
                            ?.setAdViewType(6)


                        // 显示广告成功后才显示提示文字
                        val days = MyApplication.appConfig.ad.getNoWaterTiktokDownloadFreeDays()
                        // The day count is inserted into the string template as text; with 7 days,
                        // for example, the argument is "7".
                        val template = resources.getString(R.string.tip_tiktok_ad_4)
                        val formatted = String.format(template, days.toString())
                        rootView?.findViewById<TextView>(R.id.tvAdTip)
                            ?.setText(formatted)
                    } else {
                        rootView?.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)
                            ?.setAdViewType(1)
                        rootView?.findViewById<TextView>(R.id.tvAdTip)?.visibility = View.GONE
                    }

                    // The load starts after the view type and listener are set, so it uses the
                    // values chosen just above.
                    it.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)?.loadAd()
                    it.findViewById<LinearLayout>(R.id.vgAd).visibility = View.VISIBLE
                } else {
                    // When placement 4001 is off, the whole ad container is hidden and nothing is
                    // loaded.
                    it.findViewById<LinearLayout>(R.id.vgAd).visibility = View.GONE
                }
            }
        }
        return rootView!!
    }

    override fun onClick(v: View?) {
        // Both buttons share this handler. Each logs its own event with the URL, the click time
        // and the formatted total storage, then starts the same header-then-download flow.
        when (v!!.id) {
            R.id.tv_download_no_watermark -> {
                // 添加事件追踪
                val params = mutableMapOf<String, String>().apply {
                    // A URL that is not set yet is logged as an empty string; the download request
                    // still receives the null.
                    put("item_ID", noWatermarkUrl ?: "")
                    put("time", System.currentTimeMillis().toString())
                    val totalStorage = DeviceInfo.getTotalStorageSize()
                    put("memory", FileSizeFormatter.formatFileSize(totalStorage))
                }
                ServiceLocator.get(IDataTracker::class.java)
                    ?.logEvent("tiktok_download_withoutwatermark", params)
                requestHeadersAndDownload(noWatermarkUrl)
            }

            R.id.tv_download_watermark -> {
                val params = mutableMapOf<String, String>().apply {
                    put("item_ID", watermarkUrl ?: "")
                    put("time", System.currentTimeMillis().toString())
                    val totalStorage = DeviceInfo.getTotalStorageSize()
                    put("memory", FileSizeFormatter.formatFileSize(totalStorage))
                }
                ServiceLocator.get(IDataTracker::class.java)
                    ?.logEvent("tiktok_download_withwatermark", params)
                requestHeadersAndDownload(watermarkUrl)
            }
        }
    }

    /**
     * The call is ignored when the watermark URL is unchanged. When the views are not inflated
     * yet, only the fields are stored, and createContentView draws them later.
     */
    fun setUrls(noWatermarkUrl: String, watermarkUrl: String) {
        if (watermarkUrl == this.watermarkUrl) {
            return
        }
        this.noWatermarkUrl = noWatermarkUrl
        this.watermarkUrl = watermarkUrl
        if (noWatermarkButton != null) {
            refreshButtons()
        }
    }

    /**
     * The work is posted to the main looper, so it runs on the UI thread after the current message
     * even when setUrls is called from another thread. It needs the views found in
     * createContentView, which the force-unwraps on readyContainer and notAvailableView assume.
     */
    private fun refreshButtons() {
        Handler(Looper.getMainLooper()).post {
            // A null or empty no-watermark URL greys out and disables that button and shows the
            // not-available view instead of the ready container.
            if (noWatermarkUrl.isNullOrEmpty()) {
                noWatermarkButton?.apply {
                    setBackgroundResource(R.drawable.bg_corner_22dp_f2f2f4)
                    setTextColor(ContextCompat.getColor(this@WatermarkVideoDialog.context!!, R.color.color_666666))
                    isEnabled = false
                }
                readyContainer!!.visibility = View.GONE
                notAvailableView!!.visibility = View.VISIBLE
            } else {
                noWatermarkButton?.apply {
                    setBackgroundResource(R.drawable.bg_tiktok_download_bg)
                    setTextColor(ContextCompat.getColor(this@WatermarkVideoDialog.context!!, R.color.color_button_text_primary))
                    isEnabled = true
                }
                readyContainer!!.visibility = View.VISIBLE
                notAvailableView!!.visibility = View.GONE
            }

            // Every status view on both rows goes back to its initial state, so the progress,
            // success or failure shown for earlier URLs is cleared.
            noWatermarkButton?.visibility = View.VISIBLE
            noWatermarkFailedText?.visibility = View.GONE
            noWatermarkSuccessText?.visibility = View.GONE
            noWatermarkProgress?.visibility = View.GONE

            // Both choices are offered again. The progress, success and failure views then follow
            // the download callbacks whose URL equals watermarkUrl.
            watermarkButton?.visibility = View.VISIBLE
            watermarkFailedText?.visibility = View.GONE
            watermarkSuccessText?.visibility = View.GONE
            watermarkProgress?.visibility = View.GONE

            // Images are loaded only into a live Activity; a finishing Activity skips both the
            // placeholder and the thumbnail.
            if (context is Activity
                && !(context as Activity).isFinishing
            ) {
                ImageLoader.loadResource(
                    (context as Activity), R.mipmap.icon_media_type_video, mediaTypeIcon!!, null
                )
                mediaIconProgress?.visibility = View.VISIBLE
                // The thumbnail is loaded from the watermark URL, and the spinner is hidden only
                // on success; the callback handles no failure case, so on failure the spinner
                // stays visible.
                ImageLoader.loadUrl(
                    (context as Activity),
                    watermarkUrl,
                    object : ImageLoadCallback {
                        override fun onLoadSuccess(result: Any) {
                            // The cast assumes the loader returns a Bitmap for this request.
                            val icon = result as Bitmap
                            mediaTypeIcon?.setImageBitmap(icon)
                            mediaIconProgress?.visibility = View.GONE
                        }
                    },
                    null
                )
            }
        }
    }

    private fun requestHeadersAndDownload(url: String?) {
        // The loading dialog stays up until the header request answers, either way.
        val loadingDialog = LoadingDialog(context!!, LoadingDialog.LoadingStyle.STYLE_LOADING)
        loadingDialog.show()

        // The same header set is reused for the download task, so both requests present the same
        // Referer and user-agent.
        val headers = Headers.Builder()
            .add(
                "accept-encoding", "gzip,deflate"
            )
            .add("accept-Language", "en-US,en;q=0.9")
            .add(
                "Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8"
            )
            .add("user-agent", "okhttp/3.12.2")
            .add("Referer", shareUrl)
            .build()

        DownloadUtils.requestUrlHeaderInfo(url, headers,
            object : DownloadUtils.HeaderInfoCallback {
                override fun onResponse(call: Call, responseHeaders: Headers?) {
                    // A missing Content-Length header, or a null header set, gives a length of 0.
                    val length = responseHeaders?.get("Content-Length")?.toLong() ?: 0L

                    // 下载任务沿用请求时的 headers
                    startDownloadWithHeaders(url, headers, length)
                    // The dialog is dismissed only after startDownloadWithHeaders returns, so it
                    // covers the call to the downloader.
                    loadingDialog.dismiss()
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Failures are reported on the main thread, where the toast and the dismiss
                    // are made.
                    Handler(
                        Looper.getMainLooper()
                    ).post {
                        ToastUtils.showToast(context!!, context!!.getString(R.string.tip_download_failed))
                        loadingDialog.dismiss()
                    }
                }
            })
    }

    private fun startDownloadWithHeaders(url: String?, headers: Headers, length: Long) {
        // 无水印下载、不在免费下载时间内且广告位开启时，下载开始后展示广告

        val showAd = (url == noWatermarkUrl
                && !isInFreeDownloadWindow()
                && MyApplication.appConfig.ad.checkShowAdByPosition(4007)
                )

        // When a caller has set headersCallback, it receives the URL and the headers, the dialog
        // closes, and no download or ad starts here.
        headersCallback?.let {
            it.onHeadersReceived(url, headers)
            dismiss()
            return
        }
        // 转换headers
        val headerMap = mutableMapOf<String, String>().apply {
            for (key in headers.names()) {
                put(key, headers[key] ?: "")
            }
        }
        // The dialog is registered before the task starts, so no early callback for the task is
        // missed.
        BrowserDownloader.getInstance().setListener(this)
        BrowserDownloader.getInstance().startDownloadTask(
            context!!, url!!, FileNameUtil.onNameVideo(siteName), siteUrl, length, "",
            headerMap, "video/mp4"
        )
        val fileManager = FileManager.getInstance()
        // The containment check keeps repeated downloads from adding this dialog twice, which
        // would deliver each status change twice.
        if (!fileManager.downloadListeners.contains(this)) {
            fileManager.downloadListeners.add(this)
        }
        (context as Activity?)!!.runOnUiThread(Runnable {
            if (showAd) {
                showAdIfEligible()
            }
        })
    }

    private fun showAdIfEligible() {
        var isShowAd = false

        // Placement 4007 is loaded with limits from its click config and its download config.
        // Where a config part is missing, the values 1, 1, 10 and 3 are passed instead.
        val adConfig: AppAdConfig.AdConfigsBean? =
            MyApplication.appConfig.ad.getAppAdConfigByPosition(4007)
        // 加载无水印下载广告
        ServiceLocator.get(IAdController::class.java)
            ?.loadAdFromWithoutWatermarkDownload(
                this@WatermarkVideoDialog.activity as Activity,
                4007,
                if (adConfig != null && adConfig.clickAdConfig != null)
                    adConfig.clickAdConfig!!.dailyFirstShowClickTimes
                else 1,
                if (adConfig != null && adConfig.clickAdConfig != null)
                    adConfig.clickAdConfig!!.perShowClickTime
                else 1,
                if (adConfig != null && adConfig.clickAdConfig != null)
                    adConfig.clickAdConfig!!.maxShowTime
                else 10,
                if (adConfig != null && adConfig.tiktokNoWatermarkDownloadConfig != null)
                    adConfig.tiktokNoWatermarkDownloadConfig!!.perStaticAdShowTimes
                else 3,



                object : IAdCallback {
                    override fun notShowAd() {
                    }

                    override fun onAdClose() {
                        GLog.i("onAdClose")
                    }

                    override fun onShowAdFailed() {
                    }

                    override fun onShowAdSuccess() {
                        isShowAd = true

                    }

                }
            )
    }


    override fun onDestroy() {
        super.onDestroy()
        // Unregisters from both sources. The downloader's listener is cleared only when it still
        // points to this dialog, so a listener set by another screen is kept.
        FileManager.getInstance().downloadListeners.remove(this)
        if (BrowserDownloader.getInstance().listener === this) BrowserDownloader.getInstance().listener = null
    }

    override fun onStartDownload() {
    }

    override fun onDownloadWaiting(url: String?) {
        // Waiting is drawn as progress 0, which the 40 floor in applyProgressState shows as 40.
        onDownloadProgress(url, 0)
    }

    override fun onDownloadProgress(url: String?, progress: Int) {
        (context as Activity?)!!.runOnUiThread(Runnable {
            applyProgressState(
                url, progress
            )
        })
    }

    /**
     * The watermark URL is checked first, so if both URLs are equal only the watermark row
     * changes. max keeps the bar at 40 or more: progress 10 shows 40, progress 70 shows 70.
     */
    private fun applyProgressState(url: String?, progress: Int) {
        if (url == watermarkUrl) {
            watermarkSuccessText?.visibility = View.GONE

            watermarkButton?.visibility = View.GONE
            watermarkFailedText?.visibility = View.GONE
            watermarkProgress?.visibility = View.VISIBLE
            watermarkProgress?.progress = max(40, progress)
        } else if (url == noWatermarkUrl) {
            noWatermarkSuccessText?.visibility = View.GONE
            // A no-watermark download also hides the ready container, which only refreshButtons
            // shows again.
            readyContainer!!.visibility = View.GONE

            noWatermarkButton?.visibility = View.GONE
            noWatermarkFailedText?.visibility = View.GONE
            noWatermarkProgress?.visibility = View.VISIBLE
            noWatermarkProgress?.progress = max(40, progress)
        }
    }

    /**
     * A pause is drawn as a failure, with the retry text shown for the matching row; the pause
     * code is not used.
     */
    override fun onDownloadPaused(url: String?, code: Int) {
        (context as Activity?)!!.runOnUiThread(Runnable {
            applyFailedStateForUrl(
                url
            )
        })
    }

    private fun applyFailedStateForUrl(url: String?) {
        showRetryForUrl(url)
    }

    /**
     * A deleted task is drawn the same way as a pause, with retry offered for its URL.
     */
    override fun onDownloadDeleted(url: String?) {
        (context as Activity?)!!.runOnUiThread(Runnable { applyFailedState(url) })
    }

    private fun applyFailedState(url: String?) {
        showRetryForUrl(url)
    }

    override fun onDownloadComplete(url: String?, videoName: String?) {
        (context as Activity?)!!.runOnUiThread(Runnable {
            applyCompletedState(
                url, videoName
            )
        })
    }

    /**
     * The success text becomes a button. videoName is used as a file path, and a click plays that
     * file or fetches it again.
     */
    private fun applyCompletedState(url: String?, videoName: String?) {
        if (url == watermarkUrl) {
            watermarkProgress?.visibility = View.GONE
            watermarkFailedText?.visibility = View.GONE

            watermarkSuccessText?.visibility = View.VISIBLE
            watermarkSuccessText?.setOnClickListener {
                playOrFetchVideo(
                    videoName, url
                )
            }
        } else if (url == noWatermarkUrl) {
            noWatermarkProgress?.visibility = View.GONE
            noWatermarkFailedText?.visibility = View.GONE
            noWatermarkSuccessText?.visibility = View.VISIBLE
            noWatermarkSuccessText?.setOnClickListener {
                playOrFetchVideo(
                    videoName, url
                )
            }
        }
    }

    /**
     * The retry click looks the task up by URL at the time of the click, not when the failure
     * arrived.
     */
    private fun showRetryForUrl(url: String?) {
        if (url == watermarkUrl) {
            watermarkProgress?.visibility = View.GONE
            watermarkFailedText?.visibility = View.VISIBLE
            watermarkFailedText?.setOnClickListener { v: View? ->
                retryDownloadTask(url)
            }
        } else if (url == noWatermarkUrl) {
            noWatermarkProgress?.visibility = View.GONE
            noWatermarkFailedText?.visibility = View.VISIBLE
            noWatermarkFailedText?.setOnClickListener { v: View? ->
                retryDownloadTask(url)
            }
        }
    }

    /**
     * An existing file opens the player and closes the dialog. A missing file, for example one
     * deleted after completion, goes through startOrFetchDownload instead.
     */
    private fun playOrFetchVideo(videoName: String?, url: String?) {
        val file = File(videoName)
        if (file.exists()) {
            VideoPlayActivity.start(this@WatermarkVideoDialog.context!!, videoName ?: return)
            dismiss()
        } else {
            startOrFetchDownload(url)
        }
    }

    /**
     * Only the first current task with the same download URL is restarted; with no match, or a
     * null list, the click does nothing.
     */
    private fun retryDownloadTask(url: String?) {
        val list = downloadManager.getCurrentDownloadList()
        val task = list?.firstOrNull() { it.downloadUrl == url }
        task?.start()
    }

    /**
     * A matching task from getCompletedDownloadTaskList(1) is restarted. Otherwise the whole
     * header request and a new download task run again.
     */
    private fun startOrFetchDownload(url: String?) {
        val downloadingList = downloadManager.getCompletedDownloadTaskList(1)
        val task = downloadingList?.firstOrNull() { it.downloadUrl == url }
        if (task != null) {
            task.start()
            return
        }
        requestHeadersAndDownload(url)
    }

    /**
     * Set by the caller before a download starts to take the headers instead of this dialog
     * starting the download.
     */
    var headersCallback: HeadersCallback? = null

    interface HeadersCallback {
        fun onHeadersReceived(url: String?, headers: Headers)
    }

    /**
     * An IllegalStateException from the fragment transaction is swallowed, so a call made after
     * the host saved its state simply shows nothing.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        try {
            super.show(manager, tag)
        } catch (e: IllegalStateException) {
        }
    }

    /**
     * Clears the banner's callback so ad events arriving after detach do not reach adListener.
     */
    override fun onDetach() {
        super.onDetach()
        rootView?.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView)
            ?.setAdCallbackListener(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * 是否处于免费下载时间内
         * @return true：处于免费下载时间内；false：不处于免费下载时间内
         */
        private fun isInFreeDownloadWindow(): Boolean {
            // 获取下载限免天数
            val days = MyApplication.appConfig.ad.getNoWaterTiktokDownloadFreeDays()
            // Days become milliseconds; 3 days gives 3 × 86,400,000 = 259,200,000 ms.
            val freeDuration = days * 24 * 60 * 60 * 1000L // 毫秒
            val mmkvManager = MmkvManager.getInstance()
            // 从 MMKV 中获取安装 APK 的时间
            val installApkTime =
                mmkvManager.getLong("KEY_AD_APK_INSTALL_TIME", -1L)
            // For example, a window of 3 days and an install 2 days ago gives 172,800,000 <
            // 259,200,000, so the result is true.
            val isFree = (System.currentTimeMillis() - installApkTime) < freeDuration
            GLog.i("v1.0.3 ADLog 是否处于免费下载时间内" + isFree)
            return isFree
        }
    }
}
