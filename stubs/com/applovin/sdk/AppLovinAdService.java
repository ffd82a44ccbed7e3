/*
 * Stand-in for the AppLovin SDK (com.applovin.sdk / com.applovin.adview): only the members the ad
 * adapters call. No network: a load reports failedToReceiveAd(204) unless a test has called
 * AppLovinSdk.setFill(true); a shown ad reports displayed -> video began/ended -> reward -> hidden
 * at once. Callbacks arrive on the main looper.
 */
package com.applovin.sdk;

public class AppLovinAdService {

    AppLovinAdService() {
    }

    /**
     * The size is ignored, so a null size loads the same ad.
     */
    public void loadNextAd(final AppLovinAdSize size, final AppLovinAdLoadListener listener) {
        final boolean filled = AppLovinSdk.isFill();
        AppLovinSdk.MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    listener.adReceived(new AppLovinAd() {
                    });
                } else {
                    listener.failedToReceiveAd(AppLovinSdk.NO_FILL);
                }
            }
        });
    }
}
