/*
 * Implements the ad controller by passing native, video and interstitial requests to ADManager,
 * and by gating two flows, returns from the video player and no-watermark downloads, with per-day
 * counters held in MmkvManager under the keys in the companion object. A day is told apart by
 * comparing a "yyyy-MM-dd" string of the current date with one stored earlier. In the gated flows
 * a listener is first set on InterstitialAdManager or VideoAdManager and only then is the ad
 * loaded through ADManager. The listener's success and failure callbacks are where counters, dates
 * and flags are written back.
 */
package me.vd.lib.ad

import android.app.Activity
import android.view.ViewGroup
import com.elrania.adlibrary.ad.strategy.AdListener
import com.elrania.adlibrary.ad.strategy.InterstitialAdManager
import com.elrania.adlibrary.ad.strategy.VideoAdManager
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.ad.api.AdConfig
import me.vd.lib.ad.api.IAdCallback
import me.vd.lib.ad.api.IAdController
import me.vd.lib.ad.api.IAdInterstitialAdListener
import me.vd.lib.ad.listener.ADListener
import me.vd.lib.log.glog.GLog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AdControllerImpl : IAdController {
    override fun preloadNativeAd(activity: Activity, adPosition: Int, adType: Int) {
        ADManager.getInstance().preloadNativeAd(activity, adPosition, adType)
    }

    override fun loadNativeAd(activity: Activity?, adPosition: Int, adType: Int, viewGroup: ViewGroup?) {
        // A null activity or viewGroup returns before ADManager is called, so nothing is loaded.
        ADManager.getInstance().loadNativeAd(activity ?: return, adPosition, adType, viewGroup ?: return)
    }

    override fun loadAndPlayAD(activity: Activity?) {
        // Unlike loadNativeAd, a null activity is passed on to ADManager rather than stopping
        // here.
        ADManager.getInstance().loadAndPlayAD(activity)
    }

    override fun loadAndPlayInterstitialAD(
        adPosition: Int,
        interstitialAdListener: IAdInterstitialAdListener
    ) {
        GLog.i("v1.0.3 ADLog 开始加载插屏广告")
        // Each callback below is logged and then forwarded to interstitialAdListener without the
        // AdInstanceConfig. The listener is set before loadAndPlayInterstitialAD, so it is in
        // place when loading starts.
        InterstitialAdManager.getInstance()
            .setAdListener(object : AdListener {
                override fun onAdCached(config: AdInstanceConfig?) {
                    GLog.d("onAdCached")
                    interstitialAdListener.onAdCached()
                }

                override fun onAdClick(config: AdInstanceConfig?) {
                    GLog.d("onAdClick")
                    interstitialAdListener.onAdClick()
                }

                override fun onAdStartLoading(config: AdInstanceConfig?) {
                    GLog.d("onAdStartLoading")
                    interstitialAdListener.onAdStartLoading()
                }

                override fun onAdPlayError(config: AdInstanceConfig?) {
                    GLog.d("onAdPlayError")
                    interstitialAdListener.onAdPlayError()
                }

                fun onAdAllStartLoading() {
                    GLog.d("onAdAllStartLoading")
                    interstitialAdListener.onAdAllStartLoading()
                }

                override fun onAdAllFailed() {
                    GLog.i("v1.0.3 ADLog 插屏广告加载失败")
                    interstitialAdListener.onAdAllFailed()
                }

                override fun onAdComplete(config: AdInstanceConfig?) {
                    GLog.d("onAdComplete")
                    interstitialAdListener.onAdComplete()
                }

                override fun onAdShowing(config: AdInstanceConfig?) {
                    GLog.i("v1.0.3 ADLog 插屏广告加载成功")
                    interstitialAdListener.onAdShowing()
                }

                override fun onAdLoadError(config: AdInstanceConfig?) {
                    GLog.d("onAdLoadError")
                    interstitialAdListener.onAdLoadError()
                }

                override fun onAdClosed(config: AdInstanceConfig?) {
                    GLog.d("onAdClosed")
                    interstitialAdListener.onAdClosed()
                }

            })
        ADManager.getInstance().loadAndPlayInterstitialAD(adPosition)
    }

    /**
     * 视频播放返回时，按每日上限和播放间隔显示插屏广告
     */
    override fun loadAdFromVideoPlayer(adPosition: Int, playCount: Int, keyPlayVideo: String?) {
        // Limits default to 3 ads per day and one ad per 5 plays. Only a VideoPlayAdConfig
        // returned for adPosition replaces them.
        val config: AdConfig? = AdActionControllerImpl.getAdConfig(adPosition)
        var adShowMaxCountPerDay = 3
        var adShowByCount = 5
        if (config is VideoPlayAdConfig) {
            adShowMaxCountPerDay = config.adShowMaxCountPerDay
            adShowByCount = config.adShowByCount
        }
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val strData = simpleDateFormat.format(Date()) //当前日期
        val mAdDate = MmkvManager.getInstance().getString(KEY_AD_DATE_VIDEOPLAYER, "") //广告日期
        val mAdCount = MmkvManager.getInstance().getInt(KEY_AD_COUNT_VIDEOPLAYER)       //广告次数
        GLog.i("v1.0.3 ADLog 视频播放返回广告 配置1(当天显示广告数量:${adShowMaxCountPerDay}, 实际当天显示广告数量:${mAdCount})  配置2(广告显示间隔:${adShowByCount},实际显示间隔${playCount})")
        // The daily cap applies only when the stored date is today. With a cap of 3, a stored
        // count of 3 dated today returns here, but the same count dated yesterday falls through.
        if (strData == mAdDate && mAdCount >= adShowMaxCountPerDay) {
            GLog.i("v1.0.3 ADLog 视频播放返回广告，今天广告次数已用完${adShowMaxCountPerDay},${mAdCount}")
            return
        }
        // With adShowByCount 5, a playCount of 5 or more tries an ad, and a successful show resets
        // keyPlayVideo to 0. A playCount of 4 is stored under keyPlayVideo unchanged, and nothing
        // is shown.
        if (playCount >= adShowByCount) {
            GLog.i("v1.0.3 ADLog 开始显示插屏广告")
            // strData and mAdCount are captured now. A success that comes later writes the
            // request's date and a count from them, not from freshly read values.
            InterstitialAdManager.getInstance().setAdListener(object : ADListener() {
                public override fun onShowSuccess() {
                    super.onShowSuccess()
                    GLog.i("v1.0.3 ADLog 视频播放返回广告 显示成功")
                    MmkvManager.getInstance().put(KEY_AD_DATE_VIDEOPLAYER, strData)
                    if (keyPlayVideo != null) MmkvManager.getInstance().put(keyPlayVideo, 0)
                    // A count stored on an earlier day starts over at 1.
                    MmkvManager.getInstance().put(KEY_AD_COUNT_VIDEOPLAYER, if (strData == mAdDate) mAdCount + 1 else 1)
                }

                // A failure writes nothing, so the date, the daily count and keyPlayVideo keep
                // their earlier values.
                public override fun onAdAllFailed() {
                    super.onAdAllFailed()
                    GLog.i("v1.0.3 ADLog 视频播放返回广告 显示失败")
                }

            })
            ADManager.getInstance().loadAndPlayInterstitialAD(adPosition)
        } else {
            GLog.i("v1.0.3 ADLog 不显示插屏广告$playCount")
            if (keyPlayVideo != null) MmkvManager.getInstance().put(keyPlayVideo, playCount)
        }
    }


    /**
     * 无水印下载页
     */
    override fun loadAdFromWithoutWatermarkDownload(
        activity: Activity,
        adPosition: Int,
        dailyFirstShowClick: Int,
        nextPerClick: Int,
        maxTimes: Int,
        perInterstitialADSize: Int,
        callback: IAdCallback?
    ) {
        // A new ClickAdConfig is built on each call with adShow true. Its click, show and stop
        // values are read back from MmkvManager in its init, so progress carries across calls.
        val config = ClickAdConfig(
            adPosition,
            true,
            dailyFirstShowClick,
            nextPerClick,
            maxTimes
        )
        // On a new day the stored click and show counts and the stop flag are cleared before this
        // click is counted.
        if (!AdActionControllerImpl.checkSameDay()) {
            config.resetData()
        }
        // false means this click is not at a show point or the daily show limit is reached. true
        // is also returned without counting while the stop flag is set.
        val show = config.addOneClick()
        if (!show) {
            GLog.i("v1.0.3 ADLog 不需要显示广告")
            callback?.notShowAd()
        } else {
            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val strData = simpleDateFormat.format(Date()) //当前日期
            val mAdDate: String? = MmkvManager.getInstance().getString(
                KEY_AD_DATE_NO_WATER_DOWNLOAD, ""
            ) //广告日期
            var mAdCount: Int
            var mAdInterstitialAdCount: Int
            var mAdVideoCount: Int
            var isVideo = true //默认是播放视频广告的
            // Unlike the video-player flow, the date is written here before any ad is shown, and
            // the three counters and the type flag are reset in storage at once.
            if (strData != mAdDate) { //第一次或者是隔天了
                MmkvManager.getInstance().put(KEY_AD_DATE_NO_WATER_DOWNLOAD, strData)
                mAdCount = 0
                mAdInterstitialAdCount = 0
                mAdVideoCount = 0
                MmkvManager.getInstance().put(KEY_AD_COUNT_NO_WATER_DOWNLOAD, 0)
                MmkvManager.getInstance().put(KEY_AD_COUNT_INTERSTITAL_NO_WATER_DOWNLOAD, 0)
                MmkvManager.getInstance().put(KEY_AD_COUNT_VIDEO_NO_WATER_DOWNLOAD, 0)
                MmkvManager.getInstance().put(KEY_AD_TYPE_IS_VIDEO, true)
                isVideo = true
            } else {
                mAdCount = MmkvManager.getInstance().getInt(KEY_AD_COUNT_NO_WATER_DOWNLOAD)
                mAdInterstitialAdCount = MmkvManager.getInstance()
                    .getInt(KEY_AD_COUNT_INTERSTITAL_NO_WATER_DOWNLOAD)
                mAdVideoCount = MmkvManager.getInstance().getInt(KEY_AD_COUNT_VIDEO_NO_WATER_DOWNLOAD)
                isVideo = MmkvManager.getInstance().getBoolean(KEY_AD_TYPE_IS_VIDEO, true)
            }
            // When the last ad was a video, the first clause holds for any count because every Int
            // modulo 1 is 0, so an interstitial follows. After interstitials, with
            // perInterstitialADSize 2, count 1 gives 1 % 2 = 1 and another interstitial, while
            // count 2 gives 0 and a video. perInterstitialADSize 0 throws ArithmeticException on
            // that path.
            if ((isVideo && mAdVideoCount % 1 == 0) || (!isVideo && mAdInterstitialAdCount % perInterstitialADSize != 0)) {//播放插屏广告
                GLog.i("v1.0.3 ADLog 播放插屏广告" + "lastIsVideo = " + isVideo + ",todayShowVideoAdCount = " + mAdVideoCount + "，todayShowInterstitialAdCount = " + mAdInterstitialAdCount + ",perInterstitialADSize = " + perInterstitialADSize)
                InterstitialAdManager.getInstance()
                    .setAdListener(object : ADListener() {
                        // Counts are written as the values read before the ad plus 1.
                        // KEY_AD_TYPE_IS_VIDEO false sends the next choice through the
                        // perInterstitialADSize clause.
                        public override fun onShowSuccess() {
                            super.onShowSuccess()
                            GLog.i("v1.0.3 ADLog onShowSuccess")
                            MmkvManager.getInstance().put(KEY_AD_TYPE_IS_VIDEO, false)
                            MmkvManager.getInstance().put(KEY_AD_COUNT_NO_WATER_DOWNLOAD, mAdCount + 1)
                            MmkvManager.getInstance().put(KEY_AD_COUNT_INTERSTITAL_NO_WATER_DOWNLOAD, mAdInterstitialAdCount + 1)
                            config.setStopCheckFlag(false)
                            callback?.onShowAdSuccess()
                        }

                        // Setting the stop flag makes the next addOneClick for this adPosition
                        // return true without counting. Each click then tries an ad until a
                        // success clears the flag or a new day resets it.
                        public override fun onAdAllFailed() {
                            super.onAdAllFailed()
                            GLog.i("v1.0.3 ADLog onAdAllFailed")
                            config.setStopCheckFlag(true)
                            callback?.onShowAdFailed()
                        }

                        //广告关闭时回调 callback
                        public override fun onAdClosed(config: AdInstanceConfig?) {
                            // Inside this method config is the AdInstanceConfig parameter, which
                            // hides the outer ClickAdConfig.
                            super.onAdClosed(config)
                            GLog.i("v1.0.3 ADLog onAdClosed")
                            callback?.onAdClose()
                        }

                    })
                ADManager.getInstance().loadAndPlayInterstitialAD(adPosition)
            } else {
                GLog.i("v1.0.3 ADLog 播放视频广告" + "lastIsVideo = " + isVideo + ",todayShowVideoAdCount = " + mAdVideoCount + "，todayShowInterstitialAdCount = " + mAdInterstitialAdCount + ",perInterstitialADSize = " + perInterstitialADSize)
                VideoAdManager.getInstance()
                    .setAdListener(object : ADListener() {
                        // Mirrors the interstitial success, but marks the last type as video and
                        // raises the video count instead.
                        public override fun onShowSuccess() {
                            super.onShowSuccess()
                            GLog.i("v1.0.3 ADLog onShowSuccess")
                            MmkvManager.getInstance().put(KEY_AD_TYPE_IS_VIDEO, true)
                            MmkvManager.getInstance().put(KEY_AD_COUNT_NO_WATER_DOWNLOAD, mAdCount + 1)
                            MmkvManager.getInstance().put(KEY_AD_COUNT_VIDEO_NO_WATER_DOWNLOAD, mAdVideoCount + 1)
                            config.setStopCheckFlag(false)
                            callback?.onShowAdSuccess()
                        }

                        public override fun onAdAllFailed() {
                            super.onAdAllFailed()
                            GLog.i("v1.0.3 ADLog onAdAllFailed")
                            config.setStopCheckFlag(true)
                            callback?.onShowAdFailed()
                        }

                        //广告关闭时回调 callback
                        public override fun onAdClosed(config: AdInstanceConfig?) {
                            super.onAdClosed(config)
                            GLog.i("v1.0.3 ADLog onAdClosed")
                            callback?.onAdClose()
                        }
                    })
                // The video ad is started through loadAndPlayAD with the activity, while its
                // listener was set on VideoAdManager.
                ADManager.getInstance().loadAndPlayAD(activity)
            }
        }
    }

    /**
     * Storage keys: one date and count pair for the video-player flow. The no-watermark flow uses
     * a date, a total, one count per ad type and a last-type flag.
     */
    companion object {
        private const val KEY_AD_DATE_VIDEOPLAYER = "KEY_AD_DATE_VIDEOPLAYER"
        private const val KEY_AD_COUNT_VIDEOPLAYER = "KEY_AD_COUNT_VIDEOPLAYER"
        private const val KEY_AD_DATE_NO_WATER_DOWNLOAD = "KEY_AD_DATE_NO_WATER_DOWNLOAD"
        private const val KEY_AD_COUNT_NO_WATER_DOWNLOAD = "KEY_AD_COUNT_NO_WATER_DOWNLOAD"
        private const val KEY_AD_COUNT_INTERSTITAL_NO_WATER_DOWNLOAD =
            "KEY_AD_COUNT_INTERSTITAL_NO_WATER_DOWNLOAD"
        private const val KEY_AD_COUNT_VIDEO_NO_WATER_DOWNLOAD =
            "KEY_AD_COUNT_VIDEO_NO_WATER_DOWNLOAD"
        private const val KEY_AD_TYPE_IS_VIDEO = "KEY_AD_TYPE_IS_VIDEO"
    }
}
