package me.vd.lib.ad.api

/**
 * Interstitial events for the app; implementers override only the events they need.
 */
interface IAdInterstitialAdListener {
    fun onAdCached() {}

    fun onAdClick() {}

    fun onAdStartLoading() {}

    fun onAdPlayError() {}

    fun onAdAllStartLoading() {}

    fun onAdAllFailed() {}

    fun onAdComplete() {}

    fun onAdShowing() {}

    fun onAdLoadError() {}

    fun onAdClosed() {}
}
