/*
 * Stand-in for the AppLovin SDK (com.applovin.sdk / com.applovin.adview): only the members the ad
 * adapters call. No network: a load reports failedToReceiveAd(204) unless a test has called
 * AppLovinSdk.setFill(true); a shown ad reports displayed -> video began/ended -> reward -> hidden
 * at once. Callbacks arrive on the main looper.
 */
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import java.util.HashMap;

public class AppLovinIncentivizedInterstitial {
    private String userIdentifier;
    private AppLovinAd loadedAd;

    private AppLovinIncentivizedInterstitial() {
    }

    public static AppLovinIncentivizedInterstitial create(Context context) {
        return new AppLovinIncentivizedInterstitial();
    }

    public void setUserIdentifier(String userIdentifier) {
        this.userIdentifier = userIdentifier;
    }

    public void preload(final AppLovinAdLoadListener listener) {
        AppLovinSdk.getInstance(null).getAdService().loadNextAd(null, new AppLovinAdLoadListener() {
            @Override
            public void adReceived(AppLovinAd ad) {
                loadedAd = ad;
                if (listener != null) {
                    listener.adReceived(ad);
                }
            }

            @Override
            public void failedToReceiveAd(int errorCode) {
                if (listener != null) {
                    listener.failedToReceiveAd(errorCode);
                }
            }
        });
    }

    public boolean isAdReadyToDisplay() {
        return loadedAd != null;
    }

    public void show(Context context, final AppLovinAdRewardListener rewardListener,
                     final AppLovinAdVideoPlaybackListener videoListener,
                     final AppLovinAdDisplayListener displayListener,
                     AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = loadedAd;
        if (ad == null) {
            return;
        }
        loadedAd = null;
        AppLovinSdk.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
                if (videoListener != null) {
                    videoListener.videoPlaybackBegan(ad);
                    videoListener.videoPlaybackEnded(ad, 100, true);
                }
                if (rewardListener != null) {
                    // The response carries only user_id (the text "null" when no identifier was
                    // set), not the currency and amount the real SDK reports.
                    HashMap<String, String> response = new HashMap<>();
                    response.put("user_id", String.valueOf(userIdentifier));
                    rewardListener.userRewardVerified(ad, response);
                }
                if (displayListener != null) {
                    displayListener.adHidden(ad);
                }
            }
        });
    }
}
