/*
 * Stand-in for the AppLovin SDK (com.applovin.sdk / com.applovin.adview): only the members the ad
 * adapters call. No network: a load reports failedToReceiveAd(204) unless a test has called
 * AppLovinSdk.setFill(true); a shown ad reports displayed -> video began/ended -> reward -> hidden
 * at once. Callbacks arrive on the main looper.
 */
package com.applovin.adview;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinInterstitialAdDialog {
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAdVideoPlaybackListener videoListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        // The stand-in ad is never clicked.
    }

    public void setAdVideoPlaybackListener(AppLovinAdVideoPlaybackListener listener) {
        videoListener = listener;
    }

    /**
     * Shows the ad; the listeners set by the time the main looper runs hear the events.
     */
    public void showAndRender(final AppLovinAd ad) {
        AppLovinSdk.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
                if (videoListener != null) {
                    videoListener.videoPlaybackBegan(ad);
                    // Always reports 100 percent, fully watched; the real SDK reports the share
                    // actually viewed.
                    videoListener.videoPlaybackEnded(ad, 100, true);
                }
                if (displayListener != null) {
                    displayListener.adHidden(ad);
                }
            }
        });
    }
}
