/*
 * Ad policy supplied by the host; BrowserLib.setAdCallback stores it in AppConfig, replacing any
 * earlier one.
 */
package me.vd.lib.browser.api

interface AdCallback {

    /**
     * 是否显示广告
     */
    val isShowAd: Boolean

    /**
     * 广告显示间隔时间
     */
    val limitTime: Long

    /**
     * 是否有(水印视频)解析结果下载权限
     */
    fun checkRkAd(): Boolean

    /**
     * 版本广告位中是否显示广告
     */
    fun checkShowAdByPosition(adPosition: Int): Boolean
}
