/*
 * Gathers the browser's analytics events and host callbacks in one companion object. The onDT
 * methods build string parameter maps and send them through the IDataTracker service when
 * ServiceLoader finds one. The handle methods forward browser actions to the navigation and web
 * view callbacks stored in AppConfig.instance. When the tracker or a callback is missing, the
 * calls do nothing, and the methods that return a result give fixed defaults. PageIds holds named
 * page strings.
 */
package me.vd.lib.browser.base

import android.app.Activity
import android.content.Context
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.service.loader.ServiceLoader

class DataTracking {
    companion object {
        fun onDT_back(page_ID: String, item_ID: String) {
            val paramMap = HashMap<String, String>()
            paramMap["page_ID"] = page_ID
            paramMap["item_ID"] = item_ID
            ServiceLoader.load(IDataTracker::class.java)?.onDT("back", paramMap)
        }

        /**
         * Every key is always sent, with unused ones as empty strings. Some map keys differ from
         * the parameter names: previousPage goes under Previouspage and chanelId under channelID.
         */
        fun onDT_click_video_download(
            website_type: String,
            content_type: String,
            page_ID: String,
            item_ID: String,
            chanelId: String = "",
            previousPage: String = "",
            previousPageId: String = "",
            previousVideoId: String = ""
        ) {
            val paramMap = HashMap<String, String>()
            paramMap["website_type"] = website_type
            paramMap["content_type"] = content_type
            paramMap["page_ID"] = page_ID
            paramMap["item_ID"] = item_ID
            paramMap["Previouspage"] = previousPage
            paramMap["Previouspage_id"] = previousPageId
            paramMap["Previousvideo_id"] = previousVideoId
            paramMap["channelID"] = chanelId
            ServiceLoader.load(IDataTracker::class.java)?.onDT("click_video_download", paramMap)
        }


        /**
         * The LinkedHashMap holds item_ID as its only entry. With the defaults, the event is sent
         * with an empty name.
         */
        fun onDTInBrowser(
            eventName: String = "",
            item_ID: String = ""
        ) {
            val paramMap = LinkedHashMap<String, String>()
            paramMap["item_ID"] = item_ID
            ServiceLoader.load(IDataTracker::class.java)?.onDT(eventName, paramMap)
        }

        fun handleGoHome(context: Context) {
            AppConfig.instance.localNavigationCallback?.onGoHome(context)
        }

        fun handleDownloadSpeed(context: Context) {
            AppConfig.instance.localWebViewCallback?.onClickDownloadSpeed(context)
        }

        fun handleNoVideoFound(context: Context, url: String) {
            AppConfig.instance.localWebViewCallback?.onClickDownloadNoVideoFound(context, url)
        }

        /**
         * @return true 继续处理 false:处理了下载逻辑
         */
        fun handleFilterDownloadUrl(context: Context, downloadUrl: String): Boolean {
            // With no web view callback registered this returns true, so the download is allowed
            // to continue.
            return AppConfig.instance.localWebViewCallback?.onFilterDownloadUrl(
                context,
                downloadUrl
            ) ?: true
        }

        fun handleGotoDownload(context: Context) {
            AppConfig.instance.localNavigationCallback?.onGoDownload(context)
        }

        fun handleWebViewBack(context: Context) {
            AppConfig.instance.localWebViewCallback?.onWebViewBack(context)
        }

        fun handleNewDownloadStart() {
            AppConfig.instance.localWebViewCallback?.onNewDownloadStart()
        }

        fun handleCustomDownloadAction(
            activity: Activity,
            pageUrl: String,
            downloadTitle: String
        ): Boolean {
            // With no callback registered this returns false, so the internal download flow runs,
            // the same result as the interface default.
            return AppConfig.instance.localWebViewCallback?.onHandleCustomDownloadParseAction(
                activity,
                pageUrl,
                downloadTitle
            ) ?: false
        }

        /**
         * Forwards the finished download's page URL to the web view callback, if one is set.
         */
        fun onDownloadComplete(context: Context, pageUrl: String) {
            AppConfig.instance.localWebViewCallback?.onDownloadComplete(context, pageUrl)
        }

        /**
         * The names declared var can be reassigned at runtime, which changes the value every later
         * reader sees.
         */
        interface PageIds {

            companion object {
                /***主要入口*/
                val MAIN = "MAIN"
                val FILE = "FILE"
                val REWARD = "REWARD"
                val CHANNEL = "CHANNEL"
                val VIDEO_PLAY = "VIDEO_PLAY"
                val SEARCH = "SEARCH"
                val WEB_BROWSER = "WEB_BROWSER"
                val YB_BROWSER = "YB_BROWSER"
                var DOWNLOAD = "DOWNLOAD"
                var FEEDBACK = "FEEDBACK"
                var SETTING = "SETTING"
                var LANGUAGE = "LANGUAGE"

                /***当前登陆用户信息*/
                var PERSONINFO = "PERSONINFO"

                /**
                 * Maps a main tab index to its page name: 0 gives MAIN, 1 gives FILE and 2 gives
                 * REWARD. Any other index, such as 3 or -1, gives an empty string.
                 */
                fun getMainPage(pageIndex: Int): String {
                    return when (pageIndex) {
                        0 -> {
                            MAIN
                        }
                        1 -> {
                            FILE
                        }
                        2 -> {
                            REWARD
                        }
                        else -> {
                            ""
                        }
                    }
                }

            }
        }
    }
}
