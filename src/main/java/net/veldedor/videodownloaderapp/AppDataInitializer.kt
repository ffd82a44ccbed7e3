/*
 * Connects the app to an embedded browser library and a data-tracking library through callback
 * objects that those libraries call. NavigationHandler and WebViewHookCallback send the user to
 * the download and home screens, and BrowserConfigProvider supplies locale, user id and website
 * lists from app-wide state. The parse hooks in WebViewHookCallback share the HookWebview
 * singleton: onWebActivityCreate stores the browser activity's context there, the show, success
 * and fail hooks post dialog tasks to the main thread against it, and onWebActivityDestroy
 * dismisses those dialogs and clears the context. initDataTracker gathers device, network and
 * storage facts into one BaseDT record and hands it to DTUtil.
 */
package net.veldedor.videodownloaderapp

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.appcompat.app.AppCompatActivity
import kotlin.jvm.internal.Ref
import java.util.LinkedHashMap
import java.util.Locale
import me.dt.libbase.mmkv.MmkvManager
import me.dt.util.android.net.NetworkUtils
import me.vd.lib.base.KeyProvider
import me.vd.lib.browser.api.NavigationCallback
import me.vd.lib.browser.api.SettingCallback
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.api.WebViewCallback
import me.vd.lib.browser.util.CheckUtil
import me.vd.lib.log.DTUtil
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.api.model.BaseDT
import me.vd.lib.log.glog.GLog
import net.shared.util.DeviceInfo
import net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark.HookWebview
import net.veldedor.videodownloaderapp.analytics.firebase.AnalyticsHelper
import net.veldedor.videodownloaderapp.home.search.download.FileDownloadListActivity
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.user.CurrentUserHelper
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.util.StringDecoder
import net.veldedor.videodownloaderapp.widget.dialog.AnalyzeDialog
import net.veldedor.videodownloaderapp.widget.dialog.FeedbackDialog
import app.shared.ui.dialog.helper.DialogHelper

/**
 * Holds the callback implementations. The nested classes have internal constructors, so instances
 * can only be created from inside this module.
 */
class AppDataInitializer {
    @JvmField
    internal var dataInitialized = false

    class NavigationHandler internal constructor() : NavigationCallback {
        /**
         * Opens the download list with false as the second argument, while onClickDownloadSpeed
         * opens the same screen with true.
         */
        override fun onGoDownload(context: Context) {
            FileDownloadListActivity.start(context, false)
        }

        override fun onGoHome(context: Context) {
            MainActivity.start(context)
        }
    }

    /**
     * Supplies a fixed base URL string as the key, with no lookup, so every call returns the same
     * value.
     */
    class CdnUrlProvider internal constructor() : KeyProvider {
        override fun getKey(): String {
            return "https://cdn.example/vu/"
        }
    }

    class BrowserConfigProvider internal constructor() : SettingCallback {
        override fun onGetLanguageLocale(): Locale {
            LanguageManager.getInstance()
            // The getInstance() result above is discarded and the lookup here is static. When the
            // current language has no locale mapping, the device default is used, so this method
            // never returns null.
            var locale = LanguageManager.getLocaleForLanguage(LanguageManager.getCurrentLanguage())
            if (locale == null) {
                locale = Locale.getDefault()
            }
            return locale
        }

        override fun onGetUserId(): Long {
            return CurrentUserHelper.getInstance().userId
        }

        /**
         * Returns an empty list when no app config is loaded. Otherwise it returns one
         * WebSiteModel per recommended entry, in config order, built from picture URL, URL and
         * name in that order.
         */
        override fun onGetRecommendWebSites(): List<WebSiteModel> {
            val recommendWebSites: MutableList<WebSiteModel> = ArrayList()

            val appConfig = MyApplication.getAppConfig()
            if (appConfig != null) {
                for (websiteItem in appConfig.listRecommendApp) {
                    // The name check ignores case, so an entry with that fixed name is skipped
                    // whatever its capitalisation.
                    if (!websiteItem.name.equals("whatsapp", ignoreCase = true)) {
                        recommendWebSites.add(
                            WebSiteModel(
                                websiteItem.picUrl,
                                websiteItem.url,
                                websiteItem.name
                            )
                        )
                    }
                }
            }

            return recommendWebSites
        }

        override fun onGetAdultWebSites(): List<String> {
            return MyApplication.getAdultURLs()
        }
    }

    class WebViewHookCallback internal constructor() : WebViewCallback {

        /**
         * Logs one analytics event, with an empty parameter bundle, each time a download starts.
         */
        override fun onNewDownloadStart() {
            AnalyticsHelper.logEvent("download_video", Bundle())
        }

        /**
         * Needs the context stored by onWebActivityCreate. With no context it only logs a warning,
         * and with a destroyed activity it returns without doing anything.
         */
        override fun hookShowAnalyzeDialog() {
            val hookEntry = HookWebview.getInstance()
            val message = MyApplication.getInstance().getString(R.string.watermark_loading_parse)

            val context = hookEntry.context
            if (context == null) {
                GLog.w("HookWebview", "showAnalyzeDialog context is null")
                return
            }

            if (HookWebview.isActivityDestroyed(hookEntry.context!!)) {
                return
            }

            // When ad position 4000 is enabled, the AnalyzeDialog is shown directly on the calling
            // thread. Otherwise a loading task carrying the parse message is posted to the main
            // looper. Either way, the cast requires the stored context to be an AppCompatActivity.
            if (MyApplication.getAppConfig().ad!!
                    .checkShowAdByPosition(4000)
            ) {
                // The dialog is kept on HookWebview so onWebActivityDestroy can dismiss the same
                // instance.
                if (hookEntry.analyzeDialog == null) {
                    // Created once and reused on later calls for as long as HookWebview keeps the
                    // reference.
                    hookEntry.analyzeDialog = AnalyzeDialog()
                }
                val analyzeDialog: AnalyzeDialog? = hookEntry.analyzeDialog
                analyzeDialog!!.show(
                    (hookEntry.context as AppCompatActivity).supportFragmentManager,
                    "analyzeDialog"
                )
            } else {
                if (hookEntry.context == null) {
                    GLog.w("HookWebview", "showLoadingDialog context is null")
                    return
                }

                if (HookWebview.isActivityDestroyed(hookEntry.context!!)) {
                    return
                }
                Handler(Looper.getMainLooper())
                    .post(net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark.ShowLoadingTask(hookEntry, message))
            }
        }

        /**
         * Dismissal is delegated to HookWebview, which owns the dialog references.
         */
        override fun hookDismissAnalyzeDialog() {
            HookWebview.getInstance().dismissDialogs()
        }

        /**
         * Null download URLs reach the success tasks as empty strings.
         */
        override fun hookOnParseSuccess(
            preParseTime: Long,
            url: String,
            watermarkLessVideoDownloadUrl: String?,
            normalVideoDownloadUrl: String?
        ) {
            val hookEntry = HookWebview.getInstance()
            val context = hookEntry.context
            if (context == null) {
                GLog.w("HookWebview", "hookOnParseSuccess context is null")
                return
            }
            if (HookWebview.isActivityDestroyed(hookEntry.context!!)) {
                return
            }

            val adConfig = MyApplication.getAppConfig().ad!!
            val configByPosition =
                adConfig.getAppAdConfigByPosition(4000)
            val config = configByPosition?.tiktokVideoParseConfigBean
            // Minimum loading time in milliseconds. It is 3000 unless the ad position config
            // supplies its own tiktokLoadingTime.
            var minWatermarkTime = 3000
            if (config != null) {
                minWatermarkTime = config.tiktokLoadingTime
            }

            // Remaining loading time. Example: parsing began at t, now is t+1200 and the minimum
            // is 3000, so the delay is 1800 ms. At t+4000 the delay would be -1000.
            var delay = (preParseTime - System.currentTimeMillis() + minWatermarkTime)
            if (adConfig.checkShowAdByPosition(4000)) {
                // A negative delay means the minimum time has already passed, so it is clamped to
                // 0 and the task runs at once (e.g. -1000 becomes 0).
                if (delay < 0) {
                    delay = 0
                }
                Handler(Looper.getMainLooper())
                    .postDelayed(
                        HookWebview.ShowParseSuccessTask(hookEntry, url, watermarkLessVideoDownloadUrl ?: "", normalVideoDownloadUrl ?: ""),
                        delay.toLong()
                    )
            } else {
                // When the ad at this position is not enabled, the delayed-success task is posted
                // immediately and no minimum wait is computed here.
                Handler(Looper.getMainLooper())
                    .post(HookWebview.ShowParseSuccessDelayedTask(hookEntry, url, watermarkLessVideoDownloadUrl ?: "", normalVideoDownloadUrl ?: ""))
            }
        }

        /**
         * Uses the same context checks and delay rule as hookOnParseSuccess. A null url is passed
         * unchanged to ReportFailTask.
         */
        override fun hookOnParseFail(preParseTime: Long, url: String?) {
            val hookEntry = HookWebview.getInstance()
            val context = hookEntry.context
            if (context == null) {
                GLog.w("HookWebview", "hookOnParseFail context is null")
                return
            }

            if (HookWebview.isActivityDestroyed(context)) {
                return
            }

            val adConfig = MyApplication.getAppConfig().ad!!
            val configByPosition =
                adConfig.getAppAdConfigByPosition(4000)
            val config = configByPosition?.tiktokVideoParseConfigBean
            var minWatermarkTime = 3000
            if (config != null) {
                minWatermarkTime = config.tiktokLoadingTime
            }
            var delay = (preParseTime - System.currentTimeMillis() + minWatermarkTime)
            if (adConfig.checkShowAdByPosition(4000)) {
                if (delay < 0) {
                    delay = 0
                }
                // With the ad enabled, the dialogs are dismissed and the error is shown only after
                // the remaining minimum loading time.
                Handler(Looper.getMainLooper())
                    .postDelayed(HookWebview.DismissAndShowErrorTask(hookEntry), delay.toLong())
            } else {
                // Without the ad, the failure report is posted to the main looper at once.
                Handler(Looper.getMainLooper()).post(HookWebview.ReportFailTask(hookEntry, url))
            }
        }

        /**
         * Going back from the web view starts the main screen.
         */
        override fun onWebViewBack(context: Context) {
            MainActivity.start(context)
        }

        override fun onWebActivityCreate(context: Context) {
            // The context is stored for the hooks above and cleared again in onWebActivityDestroy.
            HookWebview.getInstance().context = context
        }

        /**
         * Dismisses whatever dialogs HookWebview still holds, then drops its context so the hooks
         * above stop acting on it. A missing or destroyed context causes an early return.
         */
        override fun onWebActivityDestroy() {
            val hookEntry = HookWebview.getInstance()

            if (hookEntry.context == null) {
                GLog.w("HookWebview", "onWebActivityDestroy context is null")
                return
            }

            if (HookWebview.isActivityDestroyed(hookEntry.context!!)) {
                return
            }

            // The fragment dialogs are closed with dismissAllowingStateLoss, so dismissal does not
            // throw when the activity's state has already been saved.
            if (hookEntry.watermarkDialog != null) {
                hookEntry.watermarkDialog!!.dismissAllowingStateLoss()
            }
            if (hookEntry.loadingDialog != null) {
                hookEntry.loadingDialog!!.dismiss()
                hookEntry.loadingDialog = null
            }
            if (hookEntry.analyzeDialog != null) {
                hookEntry.analyzeDialog!!.dismissAllowingStateLoss()
            }
            // Cleared last because the checks and dismissals above read it.
            hookEntry.context = null
        }

        /**
         * No action is taken for this event or for onDownloadComplete.
         */
        override fun onShowParseSuccess(context: Context, pageUrl: String?) {}

        override fun onDownloadComplete(context: Context, pageUrl: String?) {}

        /**
         * Logs the click with the page URL under "website" (an empty string for null), then opens
         * a feedback dialog for that URL. The tracker comes from ServiceLocator, and the log is
         * skipped when none is registered. The context must be an AppCompatActivity for the cast
         * and the fragment manager.
         */
        override fun onClickDownloadNoVideoFound(context: Context, url: String?) {
            val params = LinkedHashMap<String, String>()
            params.put("website", url ?: "")
            val dataTrackerService: IDataTracker? =
                ServiceLocator.get(IDataTracker::class.java)
            dataTrackerService?.logEvent("click_video_download_undownload", params)
            // The activity is wrapped in a Ref.ObjectRef so the feedback callback receives this
            // holder.
            val contextRef = Ref.ObjectRef<AppCompatActivity>()
            contextRef.element = context as AppCompatActivity?
            val feedbackDialog = FeedbackDialog(url ?: "", context)
            feedbackDialog.callback = DialogHelper.Companion.FeedbackCallbackImpl(contextRef, context)
            feedbackDialog.show(contextRef.element!!.supportFragmentManager, "feedbackDialog")
        }

        override fun onClickDownloadSpeed(context: Context) {
            FileDownloadListActivity.start(context, true)
        }

        /**
         * Returns false for URLs that CheckUtil.isYoutubeUrl accepts, after showing a dialog whose
         * title and body are string resources passed through StringDecoder.decodeXorBase64. Every
         * other URL returns true.
         */
        override fun onFilterDownloadUrl(context: Context, downloadUrl: String): Boolean {
            if (CheckUtil.isYoutubeUrl(downloadUrl)) {
                DialogHelper.show(
                    context as AppCompatActivity?,
                    StringDecoder.decodeXorBase64(context.getString(R.string.youtube_videos_cannot_be_downloaded)),
                    StringDecoder.decodeXorBase64(context.getString(R.string.youtube_videos_cannot_be_downloaded_content))
                )
                return false
            }
            return true
        }
    }


    companion object {
        /**
         * Reads MyApplication's instance and device model, the current user and language, the
         * active network and total storage. It fills one BaseDT, registers it with DTUtil, then
         * adds the stored attribution string.
         */
        @JvmStatic
        fun initDataTracker() {
            val model = MyApplication.getInstance().deviceModel
            val dt = BaseDT()
            // These fixed app name and version strings go into every tracking record.
            dt.appName = "tiktokdownloader"
            dt.appVersion = "1.0.8"
            dt.deviceId = model.deviceId
            dt.userId = CurrentUserHelper.getInstance().userId
            dt.ip = model.deviceIP
            LanguageManager.getInstance()
            dt.language = LanguageManager.getCurrentLanguage()
            dt.loginState = false
            val networkInfo: NetworkInfo? = NetworkUtils.getActiveNetworkInfo(
                MyApplication.getInstance()
            )
            // -1: no network, 1: wifi, 2: 2G, 3: 3G, 4: 4G, 5: unknown
            var netType = -1

            // Classifies the active network: absent or unavailable gives -1, Wi-Fi gives 1, mobile
            // gives 2 to 5 by subtype, and any other transport gives 5.
            if (networkInfo != null && networkInfo.isAvailable) {
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    netType = 1
                } else if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    when (networkInfo.subtype) {
                        TelephonyManager.NETWORK_TYPE_GPRS,
                        TelephonyManager.NETWORK_TYPE_CDMA,
                        TelephonyManager.NETWORK_TYPE_EDGE,
                        TelephonyManager.NETWORK_TYPE_1xRTT,
                        TelephonyManager.NETWORK_TYPE_IDEN,
                        TelephonyManager.NETWORK_TYPE_GSM -> netType = 2

                        TelephonyManager.NETWORK_TYPE_TD_SCDMA,  //3g
                        TelephonyManager.NETWORK_TYPE_EVDO_A,  //3g
                        TelephonyManager.NETWORK_TYPE_UMTS,  //3g
                        TelephonyManager.NETWORK_TYPE_EVDO_0,  //3g
                        TelephonyManager.NETWORK_TYPE_HSDPA,  //3g
                        TelephonyManager.NETWORK_TYPE_HSUPA,  //3g
                        TelephonyManager.NETWORK_TYPE_HSPA,  //3g
                        TelephonyManager.NETWORK_TYPE_EVDO_B,  //3g
                        TelephonyManager.NETWORK_TYPE_EHRPD,  //3g
                        TelephonyManager.NETWORK_TYPE_HSPAP -> netType = 3

                        TelephonyManager.NETWORK_TYPE_IWLAN,  //4g
                        TelephonyManager.NETWORK_TYPE_LTE -> netType = 4

                        else -> {
                            // Subtypes not listed above fall back to the subtype name, compared
                            // ignoring case. For example, "WCDMA" maps to 3 and any unmatched name
                            // maps to 5.
                            val subtypeName = networkInfo.subtypeName
                            if (subtypeName.equals("TD-SCDMA", ignoreCase = true)
                                || subtypeName.equals("WCDMA", ignoreCase = true)
                                || subtypeName.equals("CDMA2000", ignoreCase = true)
                            ) {
                                netType = 3
                            } else {
                                netType = 5
                            }
                        }
                    }
                } else {
                    netType = 5
                }
            } else {
                netType = -1
            }
            val netTypeString: String
            // Maps the numeric code to the label stored in dt.netType. Any code other than 1, -1,
            // 2, 3 or 4 becomes NETWORK_UNKNOWN.
            when (netType) {
                1 -> netTypeString = "NETWORK_WIFI"
                -1 -> netTypeString = "NETWORK_NO"
                2 -> netTypeString = "NETWORK_2G"
                3 -> netTypeString = "NETWORK_3G"
                4 -> netTypeString = "NETWORK_4G"
                else -> netTypeString = "NETWORK_UNKNOWN"
            }
            dt.netType = netTypeString
            // Formats the byte count with 1024-based units and integer division, so it rounds
            // down. For example, 1536 gives "1KB" and 5,000,000,000 gives "4GB".
            val totalSize = DeviceInfo.getTotalStorageSize()
            val toHumanReadableSize: String
            if (totalSize == 0L) {
                toHumanReadableSize = "0B"
            } else if (totalSize < 1024) {
                toHumanReadableSize = totalSize.toString() + "Byte"
            } else if (totalSize < 1024 * 1024) {
                toHumanReadableSize = (totalSize / 1024).toString() + "KB"
            } else if (totalSize < 1024 * 1024 * 1024) {
                toHumanReadableSize = (totalSize / (1024 * 1024)).toString() + "MB"
            } else {
                toHumanReadableSize = (totalSize / (1024 * 1024 * 1024)).toString() + "GB"
            }
            dt.memory = toHumanReadableSize
            dt.country = model.country
            dt.time = System.currentTimeMillis()
            dt.osVersion = model.deviceOSVersion
            DTUtil.initBaseData(dt)
            // Reads the stored attribution string with an empty default and passes it to DTUtil
            // only when it is not blank, after the base data has been set.
            val appsFlyerInfo = MmkvManager.getInstance().getString("KEY_APPFLYER_INFO", "")
            if (!appsFlyerInfo!!.isBlank()) {
                DTUtil.setAppFlyerInfo(appsFlyerInfo)
            }
        }
    }
}
