/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk): only the members the ad adapters call. No
 * network: a request reports "not filled" unless a test has called AdColony.setFill(true); a
 * shown ad reports opened -> reward -> closed at once. Callbacks arrive on the main looper.
 */
package com.adcolony.sdk;

public class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean shown;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    /**
     * A filled ad can be shown once; after that it counts as expired.
     */
    public boolean isExpired() {
        return shown;
    }

    public boolean show() {
        if (shown) {
            return false;
        }
        shown = true;
        AdColony.MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onOpened(AdColonyInterstitial.this);
                AdColonyRewardListener rewardListener = AdColony.getRewardListener();
                if (rewardListener != null) {
                    rewardListener.onReward(new AdColonyReward(zoneId));
                }
                listener.onClosed(AdColonyInterstitial.this);
            }
        });
        return true;
    }
}
