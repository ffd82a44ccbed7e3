package com.elrania.adlibrary.ad.strategy;

import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;

/**
 * Events of the interstitial and video strategies, for the app. The config names the provider
 * the event is about.
 */
public interface AdListener {
    void onAdStartLoading(AdInstanceConfig config);

    void onAdCached(AdInstanceConfig config);

    void onAdLoadError(AdInstanceConfig config);

    /**
     * Every provider of a load or play run failed.
     */
    void onAdAllFailed();

    void onAdShowing(AdInstanceConfig config);

    void onAdPlayError(AdInstanceConfig config);

    void onAdComplete(AdInstanceConfig config);

    void onAdClick(AdInstanceConfig config);

    void onAdClosed(AdInstanceConfig config);
}
