/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk): only the members the ad adapters call. No
 * network: a request reports "not filled" unless a test has called AdColony.setFill(true); a
 * shown ad reports opened -> reward -> closed at once. Callbacks arrive on the main looper.
 */
package com.adcolony.sdk;

public abstract class AdColonyInterstitialListener {
    public abstract void onRequestFilled(AdColonyInterstitial ad);

    public void onRequestNotFilled(AdColonyZone zone) {
    }

    public void onOpened(AdColonyInterstitial ad) {
    }

    public void onClosed(AdColonyInterstitial ad) {
    }

    /**
     * Never called by this stub; its ads expire only by being shown.
     */
    public void onExpiring(AdColonyInterstitial ad) {
    }

    public void onClicked(AdColonyInterstitial ad) {
    }
}
