/*
 * Stand-in for the InMobi SDK (com.inmobi.sdk / com.inmobi.ads): only the members the ad adapters
 * call. No network: a load reports onAdLoadFailed (NO_FILL) unless a test has called
 * InMobiSdk.setFill(true); a shown ad reports will display -> displayed -> rewards unlocked ->
 * dismissed at once. Callbacks arrive on the main looper.
 */
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

public abstract class InterstitialAdEventListener {
    public void onAdLoadSucceeded(InMobiInterstitial ad) {
    }

    public void onAdLoadFailed(InMobiInterstitial ad, InMobiAdRequestStatus status) {
    }

    public void onAdReceived(InMobiInterstitial ad) {
    }

    public void onAdClicked(InMobiInterstitial ad, Map<Object, Object> params) {
    }

    public void onAdWillDisplay(InMobiInterstitial ad) {
    }

    public void onAdDisplayed(InMobiInterstitial ad) {
    }

    public void onAdDisplayFailed(InMobiInterstitial ad) {
    }

    public void onAdDismissed(InMobiInterstitial ad) {
    }

    public void onUserLeftApplication(InMobiInterstitial ad) {
    }

    public void onRewardsUnlocked(InMobiInterstitial ad, Map<Object, Object> rewards) {
    }
}
