/*
 * Stand-in for the AppNext native ads SDK (com.appnext.nativeads / com.appnext.core): only the
 * members the native ad loader calls. No network: a load reports onError(NO_ADS) unless a test has
 * called NativeAd.setFill(title, description, storeDownloads). Callbacks arrive on the main looper.
 */
package com.appnext.nativeads;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

public abstract class NativeAdListener {
    public void onAdLoaded(NativeAd nativeAd, AppnextAdCreativeType creativeType) {
    }

    public void onAdClicked(NativeAd nativeAd) {
    }

    public void adImpression(NativeAd nativeAd) {
    }

    public void onError(NativeAd nativeAd, AppnextError error) {
    }
}
