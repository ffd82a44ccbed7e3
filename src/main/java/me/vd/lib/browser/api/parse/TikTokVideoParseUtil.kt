/*
 * Base for the parsers that BrowserLibApi creates; it keeps the activity and the isInputByUser
 * value given at construction.
 */
package me.vd.lib.browser.api.parse

import androidx.appcompat.app.AppCompatActivity

abstract class TikTokVideoParseUtil(val context: AppCompatActivity, val isInputByUser: Boolean) {

    /**
     * 解析入口
     */
    abstract fun parseTikTokVideoUrl(url: String?, isShareLink: Boolean)
}
