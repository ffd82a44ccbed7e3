/*
 * Shows one web page in a WebView with JavaScript on and caching off, taking the page's URL and
 * title from extras. start packs the extras, and onCreate reads them and loads the URL, attaching
 * the page and chrome clients only when the URL is non-empty. The chrome client drives the
 * progress bar and swaps in the page's own title. The page client hides the bar when loading ends
 * and holds navigation inside the view. Pages call back through the AndroidJS bridge to open a
 * link elsewhere, close the screen or read the device language.
 */
package net.veldedor.videodownloaderapp.setting

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.android.synthetic.main.activity_web_view.*
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.util.ServiceLocator

class SimpleWebViewActivity : BaseActivity() {

    companion object {

        /**
         * Both extras may be null, and a null or empty URL leaves the view blank under the given
         * title.
         */
        fun start(context: Context, url: String?, name: String?) {
            val intent = Intent()
            intent.setClass(context, SimpleWebViewActivity::class.java)
            intent.putExtra("extra_url", url)
            intent.putExtra("extra_name", name)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        iv_back.setOnClickListener(CloseClickListener(this))
        btn_title_menu.visibility = View.GONE

        wv.run {
            settings.run {
                javaScriptEnabled = true
                javaScriptCanOpenWindowsAutomatically = true
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                cacheMode = WebSettings.LOAD_NO_CACHE
                allowFileAccess = true
                javaScriptCanOpenWindowsAutomatically = true
                loadsImagesAutomatically = true
                defaultTextEncodingName = "utf-8"
                setAppCacheEnabled(false)
                domStorageEnabled = true
            }
        }

        // Page scripts reach this object as window.AndroidJS and can call only its
        // @JavascriptInterface methods.
        wv.addJavascriptInterface(JsBridge(), "AndroidJS")

        val url = intent.getStringExtra("extra_url")
        val name = intent.getStringExtra("extra_name")
        GLog.d("url = $url")

        tv_title.text = name
        if (!url.isNullOrEmpty()) {
            wv.loadUrl(url)
            wv.webViewClient = PageLoadClient(this)
            wv.webChromeClient = ChromeClient(this)
        }
    }

    class ChromeClient(val activity: SimpleWebViewActivity): WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Each progress update shows the bar again, since PageLoadClient hides it at the end
            // of every load.
            activity.progressBar.visibility = View.VISIBLE
            activity.progressBar.progress = newProgress
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            activity.tv_title.text = title
        }
    }

    class PageLoadClient(val activity: SimpleWebViewActivity) : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)

            activity.progressBar.progress = 100
            activity.progressBar.visibility = View.GONE
        }

        /**
         * Returning true cancels each link or redirect navigation the WebView would start, so the
         * current page stays put and leaving it goes through JsBridge.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            //拦截重定向
            return true
        }
    }

    inner class JsBridge {

        @JavascriptInterface
        fun jumpUrl(url: String) {
            // JavascriptInterface methods run off the main thread, so posting to the progress bar
            // runs the tracking, navigation and finish on the main thread 100 ms later.
            progressBar.postDelayed({
                // Any URL containing facebook anywhere logs signin_facebook before the browser
                // library opens it, and the activity finishes even if either service is not
                // registered.
                if (url.contains("facebook")) {
                    ServiceLocator.get(IDataTracker::class.java)?.logEvent("signin_facebook", null)
                }
                ServiceLocator.get(BrowserLibApi::class.java)?.gotoWebView(this@SimpleWebViewActivity, url)
                finish()
            }, 100)
        }
        @JavascriptInterface
        fun closeActivity() {
            finish()
        }

        @JavascriptInterface
        fun getLanguage(): String {
            return MyApplication.get().deviceModel.language
        }
    }

    private class CloseClickListener(val activity: SimpleWebViewActivity) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            activity.finish()
        }
    }
}
