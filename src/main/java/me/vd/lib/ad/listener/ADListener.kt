/*
 * Logs every ad lifecycle callback and reports showing, click, completion and close events to an
 * IDataTracker obtained through ServiceLoader. Subclasses react through two hooks: onAdShowing
 * calls onShowSuccess, while onAdAllFailed and onAdPlayError call onShowFailed. The showing time
 * of a video ad is remembered, so its completion can set a flag in MMKV. Each showing ad also
 * prompts the video and interstitial managers to prepare more ads.
 */
package me.vd.lib.ad.listener

import com.elrania.adlibrary.ad.strategy.AdListener
import com.elrania.adlibrary.ad.strategy.InterstitialAdManager
import com.elrania.adlibrary.ad.strategy.VideoAdManager
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig
import me.elrania.baseadlibrary.ad.data.EnumAdType
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.log.api.EventNames
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader

/**
 * 广告监听类
 */
open class ADListener : AdListener {

    /**
     * Holds the showing time of the current video ad, and is 0 when no video ad is showing.
     */
    private var videoShowTime: Long = 0

    /**
     * 广告显示的回调方法
     */
    override fun onAdShowing(adInstanceConfig: AdInstanceConfig?) {
        GLog.i("onAdShowing()")

        // Only video ads set the time; a null config or any other type leaves the earlier value.
        if (adInstanceConfig?.adType === EnumAdType.AD_TYPE_VIDEO) {
            videoShowTime = System.currentTimeMillis()
        }

        onShowSuccess()

        // This is skipped when no tracker is loaded. A null provider type is sent as the text
        // "null", because toString on a nullable value yields that.
        ServiceLoader.load(IDataTracker::class.java)?.onADEvent(
            EventNames.EVENT_AD_SHOWING,
            adInstanceConfig?.adType?.name,
            adInstanceConfig?.adProviderType.toString()
        )

        // If no video is ready, the video manager is told to play its cached one. If no
        // interstitial is cached, one is loaded for position 0.
        val videoAdManager = VideoAdManager.getInstance()
        if (!videoAdManager.hasReadyVideo()) {
            VideoAdManager.getInstance().playCachedVideo()
        }

        val interstitialAdManager = InterstitialAdManager.getInstance()
        if (!interstitialAdManager.hasCachedAd()) {
            InterstitialAdManager.getInstance().loadAd(0)
        }
    }

    /**
     * 广告全部失败的回调方法
     */
    override fun onAdAllFailed() {
        GLog.i("onAdAllFailed()")
        onShowFailed()
    }

    /**
     * 广告缓存的回调方法
     */
    override fun onAdCached(adInstanceConfig: AdInstanceConfig?) {
        GLog.i("onAdCached()")
    }

    /**
     * 广告点击的回调方法
     */
    override fun onAdClick(adInstanceConfig: AdInstanceConfig?) {
        GLog.i("onAdClick()")
        ServiceLoader.load(IDataTracker::class.java)?.onADEvent(
            EventNames.EVENT_AD_CLICK,
            adInstanceConfig?.adType?.name,
            adInstanceConfig?.adProviderType.toString()
        )
    }

    /**
     * 广告开始加载的回调方法
     */
    override fun onAdStartLoading(adInstanceConfig: AdInstanceConfig?) {
        GLog.i("onAdStartLoading()")
    }

    /**
     * 广告播放出错的回调方法
     */
    override fun onAdPlayError(adInstanceConfig: AdInstanceConfig?) {
        GLog.i("onAdPlayError()")
        onShowFailed()
    }

    /**
     * 所有广告开始加载的回调方法
     */
    open fun onAdAllStartLoading() {
        GLog.i("onAdAllStartLoading()")
    }

    /**
     * 广告播放结束的回调方法
     */
    override fun onAdComplete(adInstanceConfig: AdInstanceConfig?) {
        GLog.i("onAdComplete()")
        // A nonzero time means a video ad showed, so only video completions record the played
        // flag.
        if (videoShowTime != 0L) {
            MmkvManager.getInstance()
                .put("KEY_AD_HAS_PLAY_VIDEO_AD", true)
        }

        ServiceLoader.load(IDataTracker::class.java)?.onADEvent(
            EventNames.EVENT_AD_COMPLETE,
            adInstanceConfig?.adType?.name,
            adInstanceConfig?.adProviderType.toString()
        )
        // Reset after reporting, so a later non-video completion does not set the flag again.
        videoShowTime = 0
    }

    /**
     * 广告加载出错的回调方法
     */
    override fun onAdLoadError(adInstanceConfig: AdInstanceConfig?) {
        GLog.i("onAdLoadError()")
    }

    /**
     * 广告关闭的回调方法
     */
    override fun onAdClosed(adInstanceConfig: AdInstanceConfig?) {
        GLog.i("onAdClosed()")
        ServiceLoader.load(IDataTracker::class.java)?.onADEvent(
            EventNames.EVENT_AD_CLOSE,
            adInstanceConfig?.adType?.name,
            adInstanceConfig?.adProviderType.toString()
        )
    }

    /**
     * 广告展示成功的回调方法
     */
    open fun onShowSuccess() {

    }

    /**
     * 广告展示失败的回调方法
     */
    open fun onShowFailed() {

    }
}
