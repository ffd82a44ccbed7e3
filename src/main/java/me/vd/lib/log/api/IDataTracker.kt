/*
 * Tracking contract implemented by DTUtil. Several overloads have empty default bodies, so a call
 * like onDTEvent(name, url) without videoType and contentSize resolves to the no-op version, not
 * the five-argument one DTUtil implements.
 */
package me.vd.lib.log.api

interface IDataTracker {

    fun onDTEvent(eventName: String, videoUrl: String, originUrl: String = "") { }

    fun onDTEvent(eventName: String, videoUrl: String, originUrl: String = "", videoType: String?, contentSize: String?)

    fun onDT(eventName: String, datas: Map<String, Any>) { }

    fun onLogRecommandEvent(url: String) { }

    fun onLogRecommandEvent(url: String, name: String)

    fun onPageView(pageName: String)

    fun onLoadUrl(url: String)

    fun onADEvent(eventName: String, adType: String?, adProviderType: String?)

    fun onTabChangeEvent(eventName: String, tabName: String)

    fun addBookMark(url: String) { }

    fun onVideoBack(prePageName: String, videoName: String)

    fun logEvent(eventName: String, params: Map<String, String>?)

}
