/*
 * Turns an AppAdConfig into per-position ad settings for the registered IAdActionControl service.
 * applyAdConfig first saves the whole config as JSON under KEY_AD_CONFIG and then looks up the
 * service. It builds a map from each ad position to the object the service creates for that entry,
 * and hands the map over with setConfigMap. The class is used through its lazily built shared
 * instance.
 */
package net.veldedor.videodownloaderapp.businessmodule.ad

import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.ad.api.IAdActionControl
import me.vd.lib.log.glog.GLog
import me.dt.libbase.json.JsonUtils
import net.veldedor.videodownloaderapp.model.vo.AppAdConfig
import net.veldedor.videodownloaderapp.util.ServiceLocator

class LocalAdManager {
    companion object {
        @get:JvmName("instanceProp")
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            LocalAdManager()
        }
        fun getInstance() = instance
    }

    /**
     * Returns false when the config or its adConfigs list is null or empty. It also returns false
     * when the service or popUpAdMainConfig is missing, but by then the JSON has already been
     * saved.
     */
    fun applyAdConfig(appAdConfig: AppAdConfig?): Boolean {
        if (appAdConfig?.adConfigs.isNullOrEmpty()) return false
        GLog.d("appAdConfig ${JsonUtils.toJson(appAdConfig)}")

        MmkvManager.getInstance().put("KEY_AD_CONFIG", JsonUtils.toJson(appAdConfig))

        val adActionControl = ServiceLocator.getService(IAdActionControl::class.java)

        val configs = appAdConfig?.adConfigs
        val mainConfig = appAdConfig?.popUpAdMainConfig
        if (adActionControl == null || mainConfig == null) {
            GLog.d("adActionControl not register")
            return false
        }
        // Entries that are neither static nor click types add nothing to the map. When a position
        // repeats, the map keeps the object from the last entry.
        val configMap = mutableMapOf<Int, Any>()

        configs?.forEach {
            if (AppAdConfig.isStaticAd(it.adPositionType)) {
                // positions 4000, 4001, 4004 and 4006 get no static config
                if (it.adPosition != 4000 && it.adPosition != 4001 && it.adPosition != 4004 && it.adPosition != 4006) {
                    val staticConfig = adActionControl.createStaticAdConfig(it.adPosition, it.isShowAd)
                    configMap[it.adPosition] = staticConfig
                }
            } else if (AppAdConfig.isClickAd(it.adPositionType)) {
                // A click entry without clickAdConfig is skipped entirely.
                val clickConfig = it.clickAdConfig ?: return@forEach
                // The main switch overrides each entry's own flag: main false with entry true
                // gives false, while main true passes the entry's value through.
                val isShowAd = if (!mainConfig.isShowAd) {
                    false
                } else {
                    it.isShowAd
                }
                // position 4007 is skipped, 4008 takes the video play config
                if (it.adPosition == 4007)
                    return@forEach

                // The video play config is built without the daily first-show count that other
                // click configs receive.
                if (it.adPosition == 4008) {
                    val clickConfig = adActionControl.createVideoPlayAdConfig(
                        it.adPosition,
                        isShowAd,
                        clickConfig.perShowClickTime,
                        clickConfig.maxShowTime
                    )
                    configMap[it.adPosition] = clickConfig
                } else {
                    val clickConfig = adActionControl.createClickAdConfig(
                        it.adPosition,
                        isShowAd,
                        clickConfig.dailyFirstShowClickTimes,
                        clickConfig.perShowClickTime,
                        clickConfig.maxShowTime
                    )
                    configMap[it.adPosition] = clickConfig
                }

            }
        }
        adActionControl.setConfigMap(configMap)
        return true
    }
}
