/*
 * Implements BrowserLibApi as the library's entry point. Navigation calls start the search,
 * history and web view activities directly, or route to the bookmark screen. The setters store
 * host callbacks on the shared AppConfig.instance singleton, and each one overwrites any earlier
 * callback, so the last registration wins. DataTracking's handle methods read those stored
 * callbacks when the browser needs the host. Until a callback is registered, those handlers find
 * null and either do nothing or return their defaults.
 */
package me.vd.lib.browser

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.api.AdCallback
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.browser.api.NavigationCallback
import me.vd.lib.browser.api.SettingCallback
import me.vd.lib.browser.api.WebViewCallback
import me.vd.lib.browser.api.parse.TikTokVideoParseUtil
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.history.HistoryActivity
import me.vd.lib.browser.search.SearchActivity
import me.vd.lib.browser.videoparse.tiktok.TikTokParseController
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.log.glog.GLog
import me.vd.android.lib_router.Router
import me.vd.android.lib_router.VDUrl

class BrowserLib : BrowserLibApi {
    override fun gotoSearch(context: Context) {
        SearchActivity.startActivity(context)
    }

    /**
     * The context argument is not used, because the router call does not take one.
     */
    override fun gotoBookMark(context: Context) {
        // The app's bookmark screen, registered with the router under webview/BookMarkActivity.
        Router.task().start("${VDUrl.ROUTER_SCHEME}://${VDUrl.PAGE_HOST}/webview/BookMarkActivity")
    }

    override fun gotoHistory(context: Context) {
        HistoryActivity.startActivity(context)
    }

    override fun gotoWebView(context: Context, url: String, needCheckSameWebSite: Boolean) {
        WebviewActivity.startActivity(context, url, needCheckSameWebSite)
    }

    override fun setAdCallback(adCallback: AdCallback) {
        AppConfig.instance.adCallback = adCallback
    }

    override fun createTikTokVideoParseUtil(
        activity: AppCompatActivity,
        isInputByUser: Boolean
    ): TikTokVideoParseUtil {
        // A new controller is created on every call, bound to the given activity.
        return TikTokParseController(activity, isInputByUser)
    }

    override fun setSettingCallback(settingCallback: SettingCallback) {
        GLog.d("WebviewManager = ${AppConfig.instance}")
        AppConfig.instance.localSettingCallback = settingCallback
    }

    override fun setNavigationCallback(navigationCallback: NavigationCallback) {
        AppConfig.instance.localNavigationCallback = navigationCallback
    }

    override fun setWebViewCallback(webViewCallback: WebViewCallback) {
        AppConfig.instance.localWebViewCallback = webViewCallback
    }
}
