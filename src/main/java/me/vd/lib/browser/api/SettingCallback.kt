/*
 * Lets the host app supply the browser's locale, its recommended and blocked site lists, and the
 * current user id.
 */
package me.vd.lib.browser.api

import java.util.Locale

interface SettingCallback {

    /**
     * 获取当前语言环境
     */
    fun onGetLanguageLocale(): Locale

    /**
     * 获取推荐网站列表
     */
    fun onGetRecommendWebSites(): List<WebSiteModel>

    /**
     * 获取成人网站黑名单
     */
    fun onGetAdultWebSites(): List<String>

    /**
     * 获取当前用户ID
     */
    fun onGetUserId(): Long
}
