/*
 * Host actions for leaving the browser, reached through DataTracking.handleGoHome and
 * handleGotoDownload.
 */
package me.vd.lib.browser.api

import android.content.Context

interface NavigationCallback {

    /**
     * 点击home键回到首页
     */
    fun onGoHome(context: Context)

    /**
     * 点击下载图标 跳转下载页面
     */
    fun onGoDownload(context: Context)

}
