package me.vd.lib.browser.base;

import android.webkit.WebView;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.vd.lib.browser.api.AdCallback;
import me.vd.lib.browser.api.NavigationCallback;
import me.vd.lib.browser.api.SettingCallback;
import me.vd.lib.browser.api.WebSiteModel;
import me.vd.lib.browser.api.WebViewCallback;

/**
 * The browser library's shared state: the host callbacks BrowserLib stores, and the WebView of the
 * open browser screen. Settings the host did not give fall back to the device locale and no sites.
 */
public class AppConfig {

    public static final AppConfig instance = new AppConfig();

    public static AppConfig getInstance() {
        return instance;
    }

    private AdCallback adCallback;
    private SettingCallback localSettingCallback;
    private NavigationCallback localNavigationCallback;
    private WebViewCallback localWebViewCallback;
    private WebView webView;

    private AppConfig() {
    }

    public AdCallback getAdCallback() {
        return adCallback;
    }

    public void setAdCallback(AdCallback adCallback) {
        this.adCallback = adCallback;
    }

    public SettingCallback getLocalSettingCallback() {
        return localSettingCallback;
    }

    public void setLocalSettingCallback(SettingCallback localSettingCallback) {
        this.localSettingCallback = localSettingCallback;
    }

    public NavigationCallback getLocalNavigationCallback() {
        return localNavigationCallback;
    }

    public void setLocalNavigationCallback(NavigationCallback localNavigationCallback) {
        this.localNavigationCallback = localNavigationCallback;
    }

    public WebViewCallback getLocalWebViewCallback() {
        return localWebViewCallback;
    }

    public void setLocalWebViewCallback(WebViewCallback localWebViewCallback) {
        this.localWebViewCallback = localWebViewCallback;
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /** The host's language, else the device's. */
    public Locale getLocale() {
        Locale locale = localSettingCallback == null ? null : localSettingCallback.onGetLanguageLocale();
        return locale == null ? Locale.getDefault() : locale;
    }

    /** The host's recommended sites, asked anew on each call. */
    public List<WebSiteModel> getListRecommendApp() {
        List<WebSiteModel> list = localSettingCallback == null ? null : localSettingCallback.onGetRecommendWebSites();
        return list == null ? Collections.<WebSiteModel>emptyList() : list;
    }

    /** Hosts of sites the browser must not open. */
    public List<String> getAdultWebSites() {
        List<String> list = localSettingCallback == null ? null : localSettingCallback.onGetAdultWebSites();
        return list == null ? Collections.<String>emptyList() : list;
    }
}
