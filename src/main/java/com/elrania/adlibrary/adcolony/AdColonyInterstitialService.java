/*
 * Wraps an AdColony interstitial placement in the AbstractAd lifecycle. doInit configures the SDK
 * with the app key and placement, doLoad requests an ad unless a live one is already held, and
 * doPlay shows the held ad. Results arrive through the listener, which stores the filled ad in
 * interstitial and maps each SDK callback onto an EnumAdStatus. doInit has to run before doLoad,
 * since requests use the configured placement.
 */
package com.elrania.adlibrary.adcolony;

import android.app.Activity;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyZone;
import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;

import me.elrania.baseadlibrary.ad.base.AbstractAd;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;

public class AdColonyInterstitialService extends AbstractAd {

    private Activity activity;
    AdColonyInterstitial interstitial;
    private AdColonyInterstitialListener listener;

    @Override
    public final String getAdName() {
        return "AdColonyInterstitialServiceImpl";
    }

    @Override
    public final void doInit() {

        // A missing activity throws here, before AdColony.configure is reached.
        activity = Preconditions.checkNotNull(config.activity);

        AdColony.configure(activity, config.key, config.adPlacementId);
    }

    @Override
    public final void doLoad() {
        // A held ad that has not expired is reported ready at once, with no new request; a null or
        // expired one starts a fresh load.
        if (interstitial == null || interstitial.isExpired()) {
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_START);
        }else{
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY);
            return;
        }

        // A fresh listener is built for each request. onExpiring requests again on the same placement
        // with this same listener.
        listener = new AdColonyInterstitialListener() {

            @Override
            public void onRequestFilled(AdColonyInterstitial ad) {
                interstitial = ad;
                notifyStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY);
            }

            @Override
            public void onRequestNotFilled(AdColonyZone zone) {
                notifyStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL);
            }

            @Override
            public void onOpened(AdColonyInterstitial ad) {
                // Opening reports playing and complete back to back; no later callback marks
                // completion.
                notifyStatus(EnumAdStatus.AD_STATUS_PLAY_IS_PLAYING);
                notifyStatus(EnumAdStatus.AD_STATUS_PLAY_COMPLETE);
            }

            @Override
            public void onExpiring(AdColonyInterstitial ad) {
                AdColony.requestInterstitial(config.adPlacementId, this, new AdColonyAdOptions());
            }

            @Override
            public void onClicked(AdColonyInterstitial ad) {
                notifyStatus(EnumAdStatus.AD_STATUS_CLICK_AD);
            }

            @Override
            public void onClosed(AdColonyInterstitial ad) {
                notifyStatus(EnumAdStatus.AD_STATUS_PLAY_CLOSED);
            }
        };

        AdColony.requestInterstitial(config.adPlacementId, listener, new AdColonyAdOptions());

    }

    @Override
    public final void doPlay() {
        // No filled ad is held yet, so this reports not-initialised.
        if (interstitial == null) {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_NOT_INIT);
            return;
        }

        if (interstitial.isExpired()) {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_IS_NOT_READY);
            return;
        }

        // PLAY_START follows the show call; PLAY_IS_PLAYING is reported separately, from onOpened.
        interstitial.show();

        notifyStatus(EnumAdStatus.AD_STATUS_PLAY_START);
    }

}
