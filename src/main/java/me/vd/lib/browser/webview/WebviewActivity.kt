/*
 * Runs the browser screen and decides what its download button downloads. WebView callbacks feed
 * it: onPageStarted resets per-page state through onPageChanged, onLoadResource collects video
 * URLs into pageVideos and videoUrl, the platform download listener sets videoUrl or
 * fallbackVideoUrl, and onPageFinished records history. onClickDownload then either asks for a
 * format or fetches the video's headers with the page's Referer, User-Agent and cookies, and the
 * callbacks lead on to showDownloadDialog. The WebView is published in AppConfig while this
 * activity lives, and EventBus delivers search text from other screens.
 */
package me.vd.lib.browser.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.MutableLiveData
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.android.synthetic.main.lib_browser_activity_webview.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.vd.lib.browser.R
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.base.BaseActivity
import me.vd.lib.browser.base.DataTracking
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.browser.history.HistoryActivity
import me.vd.lib.browser.history.model.History
import me.vd.lib.browser.model.repository.WebBrowserRepository
import me.vd.lib.browser.user.UserManager
import me.vd.lib.browser.util.CheckUtil
import me.vd.lib.browser.util.FileNameUtil
import me.vd.lib.browser.widget.dialog.DownloadGuideDialog
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.browser.widget.dialog.VideoFormatDialog
import me.vd.lib.browser.widget.menu.ActionDialog
import me.vd.lib.download.utils.DownloadUtils
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import okhttp3.Headers
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The in-app browser: an address bar, the page, and a download button that turns a video the page
 * loads or offers into a download (header lookup, download dialog, BrowserDownloader).
 */
class WebviewActivity : BaseActivity() {

    companion object {
        private const val EXTRA_URL = "WebviewActivity.extra_url"

        /** File endings and content types taken as a video the page plays. */
        private val VIDEO_PATH = Regex(".*\\.(mp4|m3u8|webm|mkv|mov|3gp|flv)$", RegexOption.IGNORE_CASE)

        @JvmStatic
        fun getIntent(context: Context, url: String): Intent {
            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra(EXTRA_URL, url)
            return intent
        }

        @JvmStatic
        fun startActivity(context: Context, url: String) {
            startActivity(context, url, false)
        }

        /**
         * With needCheckSameWebSite, a browser already showing a page of the url's site is brought
         * to the front as it is instead of a new one being opened.
         */
        @JvmStatic
        fun startActivity(context: Context, url: String, needCheckSameWebSite: Boolean) {
            val intent = getIntent(context, url)
            // The check reads the WebView kept in AppConfig. When no browser is alive that is
            // null, and the flag is not added.
            if (needCheckSameWebSite && isSameWebSite(AppConfig.getInstance().webView?.url, url)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            }
            // A context that is not an activity, such as the application, can only start an
            // activity in a new task.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        private fun isSameWebSite(current: String?, url: String): Boolean {
            val host = Uri.parse(current ?: return false).host ?: return false
            return host.equals(Uri.parse(url).host, ignoreCase = true)
        }

        /** True when the url is a video by its path or the given content type. */
        fun isVideoUrl(url: String?, mimeType: String? = null): Boolean {
            if (url.isNullOrEmpty() || !URLUtil.isNetworkUrl(url)) return false
            if (mimeType != null && (mimeType.startsWith("video/") || mimeType.contains("mpegurl", true))) return true
            // Only the path is matched, so a query does not hide the ending: "/v/a.MP4?x=1"
            // matches.
            return VIDEO_PATH.matches(Uri.parse(url).path ?: "")
        }
    }

    /** The page the browser shows. */
    var pageUrl: String? = null

    /** The page's video to download; fallbackVideoUrl is a file the page offered otherwise. */
    var videoUrl: String? = null
    var fallbackVideoUrl: String? = null

    /** Every video the page loaded, in order; more than one asks for a format first. */
    private val pageVideos = ArrayList<String>()

    /** Name and page of the next download (set from the page by WebsiteUrlUpdater). */
    var downloadTitle: String? = null
    var downloadUrl: String? = null
    /**
     * Always the same value as downloadUrl.
     */
    val downloadWebsiteUrl: String?
        get() = downloadUrl

    /** A title the host gave for downloads; it wins over the page title. */
    var customTitle: String? = null

    var mWebView: WebView? = null
    var pageRefresher: SwipeRefreshLayout.OnRefreshListener? = null
    var downloadGuideDialog: DownloadGuideDialog? = null
    var formatDialog: VideoFormatDialog? = null
    var mediaFormats: VideoFormatDialog.MediaFormat? = null

    /**
     * Reports every download BrowserDownloader starts to DataTracking.
     */
    val downloadListener = object : BrowserDownloader.DownloadListener {
        override fun onStartDownload() {
            DataTracking.handleNewDownloadStart()
        }
    }

    /**
     * Carries the repository's save result from the IO coroutine to BookMarkObserver. postValue is
     * used because the value is set off the main thread.
     */
    private val bookMarkResult = MutableLiveData<Int>()
    /**
     * The last URL written to history, so a page that finishes twice in a row, as on a reload, is
     * stored once.
     */
    private var lastHistoryUrl: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_browser_activity_webview)
        mWebView = web_view
        // startActivity compares sites against this shared WebView; onDestroy takes it back.
        AppConfig.getInstance().webView = web_view
        initWebView(web_view)

        pageRefresher = SwipeRefreshLayout.OnRefreshListener { mWebView?.reload() }
        sfl_web.setOnRefreshListener(RefreshListener(this))
        etInputWebsite.setOnEditorActionListener(UrlEditorActionListener(this))
        ivBack.setOnClickListener { onBackPressed() }
        ivMenu.setOnClickListener { showActionMenu() }
        ivDownLoad2.setOnClickListener { onClickDownload() }
        ivDownLoad2.setImageResource(R.mipmap.icon_download_unclick)
        downloadSpeedView.setOnClickListener { DataTracking.handleDownloadSpeed(this) }
        bookMarkResult.observe(this, BookMarkObserver(this))

        // Paired with unregister in onDestroy; without it onOpenUrlEvent never runs.
        EventBus.getDefault().register(this)
        AppConfig.getInstance().localWebViewCallback?.onWebActivityCreate(this)
        // Callers pass a URL or, from the search screens, the typed words.
        val start = intent.getStringExtra(EXTRA_URL)
        if (!start.isNullOrBlank()) openUrl(CheckUtil.getFormatUrl(start))
    }

    private fun initWebView(webView: WebView) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The wide-viewport pair lays a page out at its own viewport width and zooms out to fit
        // the screen.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.webViewClient = BrowserWebViewClient(this)
        webView.webChromeClient = BrowserChromeClient(this)
        // Only the URL and MIME type of the platform's download request are used; user agent,
        // content disposition and length are dropped.
        webView.setDownloadListener { url, _, _, mimeType, _ -> onPageOffersDownload(url, mimeType) }
    }

    /** Loads a URL unless it belongs to a site on the host's adult list. */
    fun openUrl(url: String) {
        // Empty text loads nothing and leaves the bar and state as they are.
        if (url.isEmpty()) return
        if (isBlocked(url)) {
            GLog.i("blocked $url")
            return
        }
        // State is reset before loadUrl, so the download button stops offering the previous page's
        // video as soon as the new load starts.
        etInputWebsite.setText(url)
        onPageChanged(url)
        mWebView?.loadUrl(url)
    }

    private fun isBlocked(url: String): Boolean {
        val host = Uri.parse(url).host?.lowercase() ?: return false
        return AppConfig.getInstance().adultWebSites.any {
            val site = it.trim().lowercase().removePrefix("www.")
            site.isNotEmpty() && (host == site || host.endsWith(".$site"))
        }
    }

    /** A new page: its videos are forgotten. */
    private fun onPageChanged(url: String) {
        // The same URL again keeps its collected videos, as when onPageStarted follows openUrl for
        // the same address.
        if (url == pageUrl) return
        pageUrl = url
        videoUrl = null
        fallbackVideoUrl = null
        pageVideos.clear()
        mediaFormats = null
        updateDownloadIcon()
    }

    /** A resource the page loads: a video becomes the page's video unless the host filters it. */
    fun onPageLoadsResource(url: String) {
        // Duplicates are dropped before the host filter is asked. The first accepted video stays
        // videoUrl; later ones only add to pageVideos.
        if (!isVideoUrl(url) || pageVideos.contains(url)) return
        if (!DataTracking.handleFilterDownloadUrl(this, url)) return
        pageVideos.add(url)
        if (videoUrl.isNullOrEmpty()) videoUrl = url
        updateDownloadIcon()
    }

    /** The page offers a file (a download link): a video is downloaded at once, anything else kept. */
    fun onPageOffersDownload(url: String, mimeType: String?) {
        if (!DataTracking.handleFilterDownloadUrl(this, url)) return
        if (isVideoUrl(url, mimeType)) {
            videoUrl = url
            // A video the page offers directly goes to the front of pageVideos and starts the
            // download flow at once, as if the button had been tapped.
            if (!pageVideos.contains(url)) pageVideos.add(0, url)
            updateDownloadIcon()
            onClickDownload()
        } else {
            // Other files are only remembered; onClickDownload falls back to them when no video
            // was seen.
            fallbackVideoUrl = url
            updateDownloadIcon()
        }
    }

    private fun updateDownloadIcon() {
        // post runs WebsiteUrlUpdater later on the UI thread; while mWebView is null nothing
        // happens.
        mWebView?.post(WebsiteUrlUpdater(this))
    }

    /** The download button: the page's video goes to the download dialog (or a format choice). */
    fun onClickDownload() {
        DataTracking.onDT_click_video_download(
            CheckUtil.getVideoType(pageUrl), "video",
            DataTracking.Companion.PageIds.WEB_BROWSER, pageUrl ?: ""
        )
        // Runs at once here, unlike updateDownloadIcon, so downloadTitle and downloadUrl are
        // current before they are read below.
        WebsiteUrlUpdater(this).run()
        // The offered file is used only when no video was seen. Once copied, it stays videoUrl for
        // later clicks.
        if (videoUrl.isNullOrEmpty()) videoUrl = fallbackVideoUrl
        val url = videoUrl
        if (url.isNullOrEmpty()) {
            DataTracking.handleNoVideoFound(this, pageUrl ?: "")
            return
        }
        // The host may take over the download for this page; true ends the flow here.
        if (DataTracking.handleCustomDownloadAction(this, pageUrl ?: "", downloadTitle ?: "")) {
            return
        }
        // Two or more videos need a choice first. The dialog gets a copy, so videos the page loads
        // later do not change its list: [a.m3u8, b.mp4] shows "1. a.m3u8" and "2. b.mp4".
        if (pageVideos.size > 1) {
            val dialog = VideoFormatDialog.newInstance(ArrayList(pageVideos))
            dialog.listener = object : VideoFormatDialog.OnFormatSelectedListener {
                override fun onFormatSelected(format: VideoFormatDialog.MediaFormat) {
                    mediaFormats = format
                    // The pick replaces videoUrl, so showDownloadDialog and later clicks use the
                    // chosen video.
                    videoUrl = format.url
                    DownloadUtils.requestUrlHeaderInfo(format.url, requestHeaders(), VideoFormatCallback(this@WebviewActivity, showLoading()))
                }
            }
            formatDialog = dialog
            dialog.show(supportFragmentManager, "video_format")
        } else {
            // With one video, its headers are fetched with the page's own request headers while a
            // loading dialog shows. That dialog is handed to the callback.
            DownloadUtils.requestUrlHeaderInfo(url, requestHeaders(), ShowDownloadDialogCallback(this, showLoading()))
        }
    }

    private fun showLoading(): LoadingDialogFragment {
        val loading = LoadingDialogFragment(this, LoadingDialogFragment.LoadingStyle.STYLE_LOADING)
        loading.setLoadingContent(getString(R.string.watermark_loading_parse))
        loading.show(supportFragmentManager, "Loading_dialog_fragment_Tag")
        return loading
    }

    /** The headers the page's own requests carry: where it came from, the browser, its cookies. */
    private fun requestHeaders(): Headers {
        val builder = Headers.Builder()
        pageUrl?.let { builder.set("Referer", it) }
        mWebView?.settings?.userAgentString?.let { builder.set("User-Agent", it) }
        val cookie = pageUrl?.let { CookieManager.getInstance().getCookie(it) }
        // A missing or empty cookie string leaves the Cookie header out instead of sending it
        // empty.
        if (!cookie.isNullOrEmpty()) builder.set("Cookie", cookie)
        return builder.build()
    }

    /** The download dialog for videoUrl; headers are the video's response headers. */
    fun showDownloadDialog(headers: Headers) {
        // A missing or non-numeric Content-Length gives 0, which hides the size line in
        // DownloadGuideDialog.
        val size = headers.get("Content-Length")?.trim()?.toLongOrNull() ?: 0L
        val all = headers.newBuilder()
        val request = requestHeaders()
        // The request headers are laid over the response headers with set, so Referer, User-Agent
        // and Cookie replace any response header of the same name. DownloadGuideClickHandler
        // receives the merged set.
        for (i in 0 until request.size()) {
            all.set(request.name(i), request.value(i))
        }
        // The dialog's "from" line is the page's host, or "" when there is none.
        val site = pageUrl?.let { Uri.parse(it).host } ?: ""
        val dialog = DownloadGuideDialog.newInstance(downloadTitle, site, size, DownloadGuideClickHandler(this, size, all.build()))
        downloadGuideDialog = dialog
        dialog.show(supportFragmentManager, "download_guide")
    }

    /**
     * Logs "analysis_fail" for the current page. Parameters keep insertion order, item_ID is the
     * page's site (for example "youtube.com"), and video_type is always "normal".
     */
    fun eventParseFail() {
        val params = LinkedHashMap<String, String>()
        params["page_url"] = pageUrl ?: ""
        params["item_ID"] = CheckUtil.getVideoType(pageUrl)
        params["video_type"] = "normal"
        ServiceLoader.load(IDataTracker::class.java)?.logEvent("analysis_fail", params)
    }

    private fun showActionMenu() {
        val dialog = ActionDialog(this)
        dialog.setOnItemClickListener(ToolbarClickListener(this, dialog))
        dialog.show()
    }

    /** Saves the page as a bookmark of the current user; the result arrives at BookMarkObserver. */
    fun saveBookMark() {
        // Without a page there is no bookmark. The title falls back to the URL.
        val url = pageUrl ?: return
        val bookMark = BookMark(UserManager.getInstance().currentUserId, url, mWebView?.title ?: url, null)
        // The save runs on the IO dispatcher, and its Int result reaches the main thread through
        // postValue.
        launch(Dispatchers.IO) {
            bookMarkResult.postValue(WebBrowserRepository.getInstance().saveBookMark(bookMark))
        }
    }

    fun showBookMarkLimitDialog() {
        AlertDialog.Builder(this)
            .setMessage(R.string.web_browser_bookmark_limit)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun gotoBookMarks() {
        // Bookmarks open through whatever implements BrowserLibApi; when none is loaded, nothing
        // happens.
        ServiceLoader.load(BrowserLibApi::class.java)?.gotoBookMark(this)
    }

    fun gotoHistory() {
        HistoryActivity.startActivity(this)
    }

    /** A finished page is added to the current user's history once. */
    fun onPageLoaded(url: String, title: String?) {
        // Every finished load stops the swipe spinner and refreshes the download button, even when
        // history is skipped.
        sfl_web.isRefreshing = false
        updateDownloadIcon()
        // Only http(s) pages go to history, and never the same URL twice in a row: loading a, b, a
        // stores all three, while reloading a stores it once.
        if (url == lastHistoryUrl || !URLUtil.isNetworkUrl(url)) return
        lastHistoryUrl = url
        val history = History(uid = UserManager.getInstance().currentUserId, url = url, title = title, time = System.currentTimeMillis())
        launch(Dispatchers.IO) {
            WebBrowserRepository.getInstance().addHistory(history)
        }
    }

    /** A search screen opened from this browser sent its text. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onOpenUrlEvent(event: OpenUrlEvent) {
        val text = event.searchText
        // Blank text is ignored. Other text goes through getFormatUrl, so words become a search
        // and a bare domain loads over https.
        if (!text.isNullOrBlank()) openUrl(CheckUtil.getFormatUrl(text))
    }

    override fun onBackPressed() {
        val webView = mWebView
        // Back first walks the page history. The screen closes only when the WebView cannot go
        // back.
        if (webView != null && webView.canGoBack()) {
            webView.goBack()
            return
        }
        DataTracking.handleWebViewBack(this)
        super.onBackPressed()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // The reference is cleared only while it still points at this WebView, so a newer browser
        // that replaced it stays published.
        if (AppConfig.getInstance().webView === mWebView) {
            AppConfig.getInstance().webView = null
        }
        AppConfig.getInstance().localWebViewCallback?.onWebActivityDestroy()
        // The WebView is destroyed only after it has been unpublished from AppConfig.
        mWebView?.destroy()
        super.onDestroy()
    }

    /**
     * Hands page navigation and loads over to the activity's methods.
     */
    private class BrowserWebViewClient(private val activity: WebviewActivity) : WebViewClient() {
        /**
         * Returning true cancels the navigation; returning false lets the WebView load the page
         * itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Only web pages open here; other schemes (app links, mailto) and blocked sites don't.
            return !URLUtil.isNetworkUrl(url) || activity.isBlocked(url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            activity.onPageChanged(url)
            // While the user is typing in the bar, redirects do not overwrite their input.
            if (!activity.etInputWebsite.hasFocus()) activity.etInputWebsite.setText(url)
        }

        override fun onLoadResource(view: WebView, url: String) {
            // Called for every subresource, images and scripts included; onPageLoadsResource
            // filters them through isVideoUrl.
            activity.onPageLoadsResource(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            activity.onPageLoaded(url, view.title)
        }
    }

    private class BrowserChromeClient(private val activity: WebviewActivity) : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            activity.pbWeb.progress = newProgress
            // The bar shows only while a load is under way; 0 and 100 hide it.
            activity.pbWeb.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
        }

        override fun onReceivedTitle(view: WebView, title: String?) {
            // A non-empty title runs WebsiteUrlUpdater again, so the download name can follow the
            // new title.
            if (!TextUtils.isEmpty(title)) activity.updateDownloadIcon()
        }
    }
}
