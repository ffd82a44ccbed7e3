/*
 * Sets up the app's shared services when a process starts and holds a few process-wide values for
 * the rest of the code. onCreate first records whether every required runtime permission is
 * granted. It then initializes storage, logging, MMKV and the download library with one folder per
 * media type. In the main process only, it also fills the ad placement tables, sets the click-ad
 * config, injects the router pools, loads downloaded media and attaches browser callbacks. After
 * that it builds the Room database, applies the saved language, counts app opens from activity
 * start/stop events and starts Flurry and AppsFlyer. The companion keeps the singleton and one
 * shared AppConfigVO, and onTerminate empties FileManager's state.
 */
package net.veldedor.videodownloaderapp

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.SparseArray
import android.webkit.WebView

import androidx.multidex.MultiDexApplication
import androidx.room.Room

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.tencent.mmkv.MMKV

import org.json.JSONObject

import java.util.ArrayList
import java.util.LinkedHashMap

import com.environment.core.AppEnvironment
import me.dt.libbase.mmkv.MmkvManager
import me.godap.lib.storage.StorageManager
import me.vd.android.lib_router.Router
import me.vd.lib.ad.ADManager
import me.vd.lib.ad.api.IAdActionControl
import me.vd.lib.base.Marker
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.download.core.DownloadTaskRegistry
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.log.DTUtil
import me.vd.lib.log.glog.GLog

import com.elrania.adlibrary.ad.strategy.AdConfig

import me.dt.libbase.json.JsonUtils
import net.shared.util.ProcessUtil
import net.veldedor.videodownloaderapp.businessmodule.ad.LocalAdManager
import net.veldedor.videodownloaderapp.task.RouterPages
import net.veldedor.videodownloaderapp.task.TaskRegistry
import net.veldedor.videodownloaderapp.analytics.stub.NoOpHelper
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.model.ActivityStackModel
import net.veldedor.videodownloaderapp.model.DeviceModel
import net.veldedor.videodownloaderapp.model.db.VDDataBase
import net.veldedor.videodownloaderapp.model.vo.AppAdConfig
import net.veldedor.videodownloaderapp.model.vo.AppConfigVO
import net.veldedor.videodownloaderapp.user.CurrentUserHelper
import net.veldedor.videodownloaderapp.util.PermissionUtil
import net.veldedor.videodownloaderapp.util.ServiceLocator

/**
 * Extending MultiDexApplication installs multidex support before onCreate runs, so classes in
 * secondary dex files can be loaded during startup.
 */
class MyApplication : MultiDexApplication() {

    /**
     * Set when an activity resumes and cleared when it pauses. The clear happens only if the
     * pausing activity is the one stored, so a late pause of an older activity does not wipe a
     * newer one.
     */
    @JvmField
    var currentActivity: Activity? = null
    /**
     * Counts started activities. onActivityStarted reads the count before raising it, so a count
     * of zero marks the app coming to the foreground.
     */
    val activityStack = ActivityStackModel()

    /** The app's config from the server (empty until it arrives). */
    var appConfig: AppConfigVO
        get() = getAppConfig()
        set(value) {
            // Writes the companion's shared field, so this property, appConfigVO and the companion
            // accessors all return the same object.
            config = value
        }

    /**
     * Same backing value as appConfig. Both instance properties delegate to the companion.
     */
    var appConfigVO: AppConfigVO
        get() = getAppConfig()
        set(value) {
            config = value
        }

    /**
     * Built on first access. In the main process that is the ADManager init in onCreate, which
     * reads the country.
     */
    val deviceModel: DeviceModel by lazy { DeviceModel(this) }

    /**
     * Comes from Router's own tracking, which is separate from currentActivity as kept by the
     * lifecycle callbacks below.
     */
    val topActivity: Activity?
        get() = Router.getTopActivity()

    companion object {
        // Set in onCreate; reading it before the application object is created throws.
        private var sInstance: MyApplication? = null

        // getInstance, get and app are interchangeable and return the same object.
        fun getInstance(): MyApplication {
            return sInstance!!
        }

        fun get(): MyApplication = sInstance!!

        val app: MyApplication
            get() = sInstance!!

        // Null until a config is assigned or first read. One field backs both instance properties
        // and the companion property.
        private var config: AppConfigVO? = null

        fun getAppConfig(): AppConfigVO {
            // Never returns null: an empty AppConfigVO is created on first use.
            if (config == null) {
                config = AppConfigVO()
            }
            return config!!
        }

        // The JVM names keep this property's generated getter and setter from clashing with the
        // explicit getAppConfig() function above.
        @get:JvmName("getAppConfigField")
        @set:JvmName("setAppConfigField")
        var appConfig: AppConfigVO
            get() = getAppConfig()
            set(value) {
                config = value
            }

        fun getTopActivity(): Activity? {
            return Router.getTopActivity()
        }

        // A plain holder: the list is stored and returned as given, and it is null until setIdList
        // is called.
        private var idList: List<Int>? = null

        fun getIdList(): List<Int>? {
            return idList
        }

        fun setIdList(list: List<Int>?) {
            this.idList = list
        }

        // Unlike getAppConfig, this does not create a config. With none set, it returns a new
        // empty list each time.
        fun getAdultURLs(): List<String> {
            config?.let { return it.adultURLs }
            return ArrayList()
        }
    }

    @JvmField
    var startCode = 0

    /**
     * Built near the end of onCreate in every process. Reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var database: VDDataBase

    override fun onCreate() {
        super.onCreate()
        startCode = 2002
        // Assigned right after super.onCreate, so the later steps of onCreate can already use
        // getInstance.
        sInstance = this

        //检查权限
        run checkPermission@{
            // Runtime permissions exist from API 23. Below that the loop is skipped and granted is
            // recorded as true. The early return stops at the first denied permission and skips
            // the true at the end. For example, if the second of three permissions is denied, the
            // third is never checked.
            if (Build.VERSION.SDK_INT >= 23) {
                for (permission in PermissionUtil.getPermissions()) {
                    if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        PermissionUtil.setGranted(false)
                        return@checkPermission
                    }
                }
            }
            PermissionUtil.setGranted(true)
        }

        //初始化 App environment 默认 false
        val settings = AppEnvironment.Settings()
        settings.context = this
        settings.enabled = false
        settings.context = applicationContext
        // The holder receives enabled false and applicationContext, the last value assigned to
        // settings.context.
        AppEnvironment.Holder.INSTANCE.enabled = settings.enabled
        AppEnvironment.Holder.INSTANCE.config.context = settings.context
        AppEnvironment.Holder.INSTANCE.config.options = settings.options

        val appDataInitializer = AppDataInitializer()
        appDataInitializer.dataInitialized = false

        //StorageManager 初始化
        StorageManager.init(applicationContext).also {
            //日志 初始化
            GLog.Builder()
                .logPath(StorageManager.getInstance().logDir + "log/")
                .filePrefix("AppLog")
                .debug(false)
                .build()

            MmkvManager.getInstance()
            // MMKV must be initialized before any MMKV instance is opened, so this comes ahead of
            // the KEY_ reads and writes later in startup.
            MMKV.initialize(applicationContext)

            // The second argument is true only in the main process, where the process name equals
            // the package name.
            DownloadTaskRegistry.initDownloadLib(
                applicationContext, applicationContext.packageName == ProcessUtil.getProcessName(
                    applicationContext
                )
            )

            // Each media type gets its own subfolder under the storage download directory. If
            // downloadDir ends in "Download/", videos go to "Download/video/", pictures to
            // "Download/picture/" and audio to "Download/audio/".
            DownloadTaskRegistry.setVideoDownloadPath(
                StorageManager.getInstance()
                    .downloadDir + "video/"
            )
            DownloadTaskRegistry.setFileDownloadPath(
                StorageManager.getInstance()
                    .downloadDir + "picture/"
            )
            DownloadTaskRegistry.setAudioDownloadPath(
                StorageManager.getInstance()
                    .downloadDir + "audio/"
            )

            //Android 9.0 需要对webview的进程进行处理
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28, WebView data directories cannot be shared between processes. A
                // secondary process gets its process name as the suffix, so its WebView data stays
                // separate. This must run before that process creates any WebView.
                val processName =
                    ProcessUtil.getProcessName(applicationContext)
                if (applicationContext.packageName != processName) WebView.setDataDirectorySuffix(
                    processName
                )
            }


            // The rest of the setup runs only in the main process. Other processes stop after the
            // download paths and the WebView suffix.
            if (applicationContext.packageName == ProcessUtil.getProcessName(applicationContext)) {
                //广告的初始化
                if (appDataInitializer.dataInitialized) {
                    // Both branches fill two tables keyed by the same placement numbers.
                    // placementIds goes to AdConfig.placementIds and channelConfig to
                    // AdConfig.defaultPlacementIds.
                    val placementIds = SparseArray<String>()
                    placementIds.put(28, "ca-app-pub-3940256099942544/1033173712")
                    placementIds.put(118, "ca-app-pub-3940256099942544/5224354917")
                    placementIds.put(111, "24534e1901884e398f1253216226017e")
                    placementIds.put(110, "920b6145fb1546cf8b5cf2ac34638bb7")
                    placementIds.put(326, "YOUR_AD_APP_ID_A")
                    placementIds.put(327, "YOUR_AD_APP_ID_A")
                    placementIds.put(4, "YOUR_AD_APP_ID_B")
                    placementIds.put(1238, "YOUR_AD_APP_ID_B")
                    placementIds.put(1, "YOUR_AD_SDK_KEY")
                    placementIds.put(1242, "YOUR_AD_APP_ID_C")
                    placementIds.put(1241, "YOUR_AD_APP_ID_C")
                    AdConfig.placementIds = placementIds

                    val channelConfig = SparseArray<String>()
                    channelConfig.put(28, "ca-app-pub-3940256099942544/1033173712")
                    channelConfig.put(118, "ca-app-pub-3940256099942544/5224354917")
                    channelConfig.put(111, "24534e1901884e398f1253216226017e")
                    channelConfig.put(110, "920b6145fb1546cf8b5cf2ac34638bb7")
                    channelConfig.put(326, "InterstitialAd")
                    channelConfig.put(327, "RewardVideoAd")
                    channelConfig.put(4, "YOUR_AD_ZONE_ID_A")
                    channelConfig.put(1238, "YOUR_AD_ZONE_ID_B")
                    channelConfig.put(1, "RewardVideoAd")
                    channelConfig.put(1242, "YOUR_AD_PLACEMENT_ID_A")
                    channelConfig.put(1241, "YOUR_AD_PLACEMENT_ID_B")
                    AdConfig.defaultPlacementIds = channelConfig
                } else {
                    val placementIds = SparseArray<String>()
                    placementIds.put(111, "YOUR_AD_UNIT_ID_A")
                    placementIds.put(110, "YOUR_AD_UNIT_ID_B")
                    placementIds.put(326, "YOUR_AD_APP_ID_D")
                    placementIds.put(327, "YOUR_AD_APP_ID_D")
                    placementIds.put(4, "YOUR_AD_APP_ID_E")
                    placementIds.put(1238, "YOUR_AD_APP_ID_E")
                    placementIds.put(1242, "YOUR_AD_APP_ID_F")
                    placementIds.put(1241, "YOUR_AD_APP_ID_F")
                    placementIds.put(1, "YOUR_AD_SDK_KEY")
                    AdConfig.placementIds = placementIds
                    val channelConfig = SparseArray<String>()
                    channelConfig.put(111, "YOUR_AD_UNIT_ID_A")
                    channelConfig.put(110, "YOUR_AD_UNIT_ID_B")
                    channelConfig.put(326, "InterstitialAd")
                    channelConfig.put(327, "RewardVideoAd")
                    channelConfig.put(4, "YOUR_AD_ZONE_ID_C")
                    channelConfig.put(1238, "YOUR_AD_ZONE_ID_D")
                    channelConfig.put(1, "RewardVideoAd")
                    channelConfig.put(1242, "YOUR_AD_PLACEMENT_ID_C")
                    channelConfig.put(1241, "YOUR_AD_PLACEMENT_ID_D")
                    AdConfig.defaultPlacementIds = channelConfig
                }
                //广告 初始化广告数据
                ADManager.getInstance()
                    .init(applicationContext, deviceModel.country, false)

                // The LocalAdManager singleton is obtained before the saved ad config is applied
                // through it below.
                LocalAdManager.getInstance()

                //Action Ad
                val adActionControl = ServiceLocator.getService(
                    IAdActionControl::class.java
                )
                // ServiceLocator yields null when no IAdActionControl is registered. In that case
                // only a log line is written and no click-ad config is set.
                if (adActionControl == null) {
                    GLog.d("adActionControl not register")
                } else {
                    // Reads the saved ad config JSON. The default is an empty string when nothing
                    // is stored.
                    val config = MmkvManager.getInstance()
                        .getString("KEY_AD_CONFIG", "")
                    // 没有保存的配置或配置无效时 使用默认配置
                    if (config.isBlank() || !LocalAdManager.getInstance().applyAdConfig(JsonUtils.fromJson(config, AppAdConfig::class.java))) {
                        // Defaults are used when the stored string is blank or applyAdConfig
                        // returns false. Because || short-circuits, a blank string is never
                        // parsed. LinkedHashMap keeps the insertion order 4011, 4010, 4009 in the
                        // map handed over.
                        val configMap: MutableMap<Int, Any> = LinkedHashMap()
                        configMap[4011] = adActionControl.createClickAdConfig(4011, true, 4, 3, 3)
                        configMap[4010] = adActionControl.createClickAdConfig(4010, true, 1, 2, 3)
                        configMap[4009] = adActionControl.createClickAdConfig(4009, true, 2, 3, 5)
                        adActionControl.setConfigMap(configMap)
                    }
                }


                //Router 初始化
                Router.task().injectPool(TaskRegistry())
                // The page pool receives the application along with the page registry.
                Router.page().injectPool(RouterPages(), this)

                if (applicationContext.packageName == ProcessUtil.getProcessName(applicationContext)) {
                    val fileManager = FileManager.getInstance()
                    GLog.d("listDownloadMedia start")
                    // The context must be set before listDownloadMedia runs, since the listing
                    // happens either here or later from the bind listener.
                    fileManager.context = applicationContext
                    // If the download service is already bound, media is listed right away. If
                    // not, FileManager is registered to be told when binding finishes, so the list
                    // is still built once.
                    if (BrowserDownloadManager.getInstance().isBindSuccess) {
                        fileManager.listDownloadMedia()
                    } else {
                        BrowserDownloadManager.getInstance()
                            .setOnServiceBindFinishListener(fileManager)
                    }
                    // The same callback object is unregistered in onTerminate, so that call
                    // removes exactly this listener.
                    DownloadTaskRegistry.registerDownloadTaskListener(fileManager.downloadCallback)
                }
                GLog.d("initBrowser")
                if (applicationContext.packageName == ProcessUtil.getProcessName(applicationContext)) {
                    // 初始化浏览器 并设置 回调
                    if (ServiceLocator.getService(BrowserLibApi::class.java) != null) {
                        GLog.d("BrowserLibApi service = " + ServiceLocator.getService(BrowserLibApi::class.java))
                    }
                    // Each call looks the service up again. With ?. nothing is set when no
                    // BrowserLibApi is registered. Navigation, settings and WebView hooks are
                    // attached separately.
                    ServiceLocator.getService(BrowserLibApi::class.java)?.setNavigationCallback(AppDataInitializer.NavigationHandler())
                    ServiceLocator.getService(BrowserLibApi::class.java)?.setSettingCallback(AppDataInitializer.BrowserConfigProvider())
                    ServiceLocator.getService(BrowserLibApi::class.java)?.setWebViewCallback(AppDataInitializer.WebViewHookCallback())
                }
                if (ServiceLocator.getService(Marker::class.java) != null) {
                    AppDataInitializer.CdnUrlProvider()
                }
            }
        }
        //房间
        database = Room.databaseBuilder<VDDataBase>(
            this,
            VDDataBase::class.java, "db_main"
        )
            .fallbackToDestructiveMigration()
            .build()

        //设置当前语言
        LanguageManager.getInstance()
        // Applies the saved language to the application context before any activity is created.
        LanguageManager.setLocale(LanguageManager.getCurrentLanguage(), this)
        NoOpHelper.setUp()

        // Feeds activityStack and currentActivity. These are the only places they change after
        // startup.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {
                //每次启动程序时 打开次数+1
                activityStack.updateActivityName(activity.javaClass.name)
                // Becomes true only when no activity is started, so KEY_OPEN_TIME counts
                // foreground entries rather than activity launches. Starting A, then B, stopping
                // both and starting A again adds 2.
                if (activityStack.startActivityCount == 0) {
                    val count =
                        MmkvManager.getInstance().getInt("KEY_OPEN_TIME")
                    MmkvManager.getInstance().put(
                        "KEY_OPEN_TIME",
                        count + 1
                    )
                }
                // Raised after the check above, so the check sees the count from before this
                // activity.
                activityStack.plusStartCount()
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentActivity === activity) {
                    currentActivity = null
                }
            }

            override fun onActivityStopped(activity: Activity) {
                // Paired with plusStartCount in onActivityStarted, so the count returns to zero
                // once every activity is stopped.
                activityStack.reduceStartCount()
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        //第三方统计初始化 flurry初始化调用此函数
        DTUtil.initFlurry(
            applicationContext,
            false,
            "YOUR_FLURRY_API_KEY",
            false
        )
        // Runs after the Flurry init above.
        AppDataInitializer.initDataTracker()

        //APPSFLYER
        AppsFlyerLib.getInstance()
            .init("YOUR_APPSFLYER_DEV_KEY", object : AppsFlyerConversionListener {
                // Logs each pair and reports the map to CurrentUserHelper. It then stores the map
                // as JSON under KEY_APPFLYER_INFO and passes the same JSON text to DTUtil.
                override fun onConversionDataSuccess(map: Map<String, Any>) {
                    GLog.i("AppsFlyer onConversionDataSuccess")
                    for ((key, value) in map) {
                        GLog.i("AppsFlyer Key = $key, Value = $value")
                    }
                    CurrentUserHelper.getInstance().reportToAppsFlyer(map)
                    val jsonObject = JSONObject(map)
                    MmkvManager.getInstance().put("KEY_APPFLYER_INFO", jsonObject)
                    DTUtil.setAppFlyerInfo(jsonObject.toString())
                }

                override fun onConversionDataFail(error: String?) {
                    GLog.i("AppsFlyer onConversionDataFail s = $error")
                }

                // Open-attribution data is only logged and is not stored.
                override fun onAppOpenAttribution(map: Map<String, String>) {
                    GLog.i("AppsFlyer onAppOpenAttribution")
                    for (s in map.keys) {
                        GLog.i("AppsFlyer keyName = $s  value = ${map[s]}")
                    }
                }

                override fun onAttributionFailure(error: String?) {
                    GLog.i("AppsFlyer onAttributionFailure  s = $error")
                }
            }, applicationContext)
        // Starts tracking after init has registered the dev key and the conversion listener.
        AppsFlyerLib.getInstance().startTracking(this)
    }

    /**
     * Drops FileManager's context, listeners and media lists and marks every loadFinished slot
     * false. The download callback registered in onCreate is also removed.
     */
    override fun onTerminate() {
        super.onTerminate()

        val fileManager = FileManager.getInstance()
        fileManager.context = null
        fileManager.refreshListeners.clear()
        fileManager.mediaListeners.clear()
        fileManager.audioList.clear()
        fileManager.allMediaList.clear()
        fileManager.videoList.clear()
        fileManager.pictureList.clear()
        fileManager.downloadingList.clear()
        for (i in fileManager.loadFinished.indices) {
            fileManager.loadFinished[i] = false
        }
        DownloadTaskRegistry.unregisterDownloadTaskListener(fileManager.downloadCallback)
    }
}
