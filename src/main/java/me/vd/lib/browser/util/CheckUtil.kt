/*
 * Turns address-bar text into a URL to load and reads the site from page URLs. Nothing is stored
 * except searchUrl, which getFormatUrl reads on every call.
 */
package me.vd.lib.browser.util

import android.net.Uri
import android.webkit.URLUtil
import java.net.URLEncoder

/**
 * Address-bar and page-URL checks.
 */
object CheckUtil {

    /** Where a typed word is searched; the query is appended URL-encoded. */
    @JvmStatic
    var searchUrl: String = "https://www.google.com/search?q="

    /**
     * Needs at least two dot-separated labels, then an optional port, then an optional path, query
     * or fragment: "a.com:8080/x" matches, while "localhost" and "a b.com" do not.
     */
    private val DOMAIN = Regex("^[\\w-]+(\\.[\\w-]+)+(:\\d+)?([/?#].*)?$")

    /**
     * What the address bar opens for a typed text: a URL as it is, a bare domain ("a.com/x") over
     * https, anything else as a search.
     */
    @JvmStatic
    fun getFormatUrl(input: String): String {
        val text = input.trim()
        if (URLUtil.isNetworkUrl(text) || URLUtil.isValidUrl(text) && text.contains("://")) {
            return text
        }
        if (DOMAIN.matches(text)) {
            return "https://$text"
        }
        return searchUrl + URLEncoder.encode(text, "UTF-8")
    }

    /** The site a page belongs to, for tracking ("youtube.com"); "normal" when there is no host. */
    @JvmStatic
    fun getVideoType(pageUrl: String?): String {
        if (pageUrl.isNullOrEmpty()) return "normal"
        val host = Uri.parse(pageUrl).host ?: return "normal"
        return host.removePrefix("www.").removePrefix("m.")
    }

    @JvmStatic
    fun isYoutubeUrl(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com")
    }
}
