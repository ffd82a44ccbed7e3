/*
 * Public surface of the browser library: opening its screens, creating a video parser for an
 * activity, and registering the host's ad, setting, navigation and web view callbacks.
 */
package me.vd.lib.browser.api

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.api.parse.TikTokVideoParseUtil

interface BrowserLibApi {

    fun gotoSearch(context: Context)

    fun gotoBookMark(context: Context)

    fun gotoHistory(context: Context)

    /**
     * needCheckSameWebSite is false when the caller omits it.
     */
    fun gotoWebView(context: Context, url: String, needCheckSameWebSite: Boolean = false)

    fun setAdCallback(adCallback: AdCallback)

    fun createTikTokVideoParseUtil(activity: AppCompatActivity, isInputByUser: Boolean): TikTokVideoParseUtil

    fun setSettingCallback(settingCallback: SettingCallback)

    fun setNavigationCallback(navigationCallback: NavigationCallback)

    fun setWebViewCallback(webViewCallback: WebViewCallback)
}
