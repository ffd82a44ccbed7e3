/*
 * Declares the ad-loading operations callers use: full-screen ads, interstitial and native ads per
 * position, and loads triggered from video playback and watermark-free downloads.
 */
package me.vd.lib.ad.api

import android.app.Activity
import android.view.ViewGroup

interface IAdController {

    /**
     * 加载并播放广告
     * @param activity 传递播放广告所在的activity
     */
    fun loadAndPlayAD(activity: Activity?)

    /**
     * 加载并播放插屏广告
     * @param adPosition 广告位
     */
    fun loadAndPlayInterstitialAD(adPosition: Int, interstitialAdListener: IAdInterstitialAdListener)

    fun loadAdFromVideoPlayer(adPosition: Int, playCount: Int, keyPlayVideo: String?)

    /**
     * Takes the same click thresholds as IAdActionControl.createClickAdConfig, plus an
     * interstitial size, and reports through an optional callback.
     */
    fun loadAdFromWithoutWatermarkDownload(activity: Activity, adPosition: Int, dailyFirstShowClick: Int, nextPerClick: Int, maxTimes: Int, perInterstitialADSize: Int, callback: IAdCallback?)

    /**
     * 加载Native广告
     * @param adPosition 广告位置
     */
    fun loadNativeAd(activity: Activity?, adPosition: Int, adType: Int, viewGroup: ViewGroup?)

    fun preloadNativeAd(activity: Activity, adPosition: Int, adType: Int)
}
