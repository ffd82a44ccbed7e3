/*
 * Wraps an AdColony ad as an AbstractAd, with a single listener reused for every request. doInit
 * configures AdColony with user-id options and the two zone ids. It also builds ad options that
 * turn off the confirmation and results dialogs. doLoad and the listener's onExpiring both request
 * an interstitial in the interstitial zone with those options. doLoad and doPlay branch on the
 * status from getStatus rather than on the held ad, and onRequestFilled reports readiness through
 * updateStatus with the load-ready tag.
 */
package com.elrania.adlibrary.adcolony;

import android.app.Activity;
import android.text.TextUtils;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;

import me.elrania.baseadlibrary.ad.base.AbstractAd;
import me.elrania.baseadlibrary.ad.base.BaseAdAdapter;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;

public class AdColonyVideo extends AbstractAd {

    private AdColonyInterstitial interstitial;
    private AdColonyAdOptions adOptions;
    private Activity activity;
    private String userId;
    private String videoZone;
    private String interstitialZone;
    /**
     * Created with the object, so doLoad and onExpiring share this one instance across all
     * requests.
     */
    AdColonyInterstitialListener listener = new AdColonyInterstitialListener() {

        @Override
        public void onRequestFilled(AdColonyInterstitial ad) {
            interstitial = ad;
            updateStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY, BaseAdAdapter.LOAD_READY_TAG);
        }

        @Override
        public void onRequestNotFilled(AdColonyZone zone) {
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL);
        }

        @Override
        public void onOpened(AdColonyInterstitial ad) {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_IS_PLAYING);
            // Opening reports playing and complete together.
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_COMPLETE);
        }

        @Override
        public void onExpiring(AdColonyInterstitial ad) {
            // An expiring ad is requested again at once with the same listener, so the next fill
            // replaces interstitial.
            AdColony.requestInterstitial(interstitialZone, this, adOptions);
        }

        @Override
        public void onClosed(AdColonyInterstitial ad) {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_CLOSED);
        }

        @Override
        public void onClicked(AdColonyInterstitial ad) {
            notifyStatus(EnumAdStatus.AD_STATUS_CLICK_AD);
        }
    };

    @Override
    public final String getAdName() {
        return "AdColonyVideo";
    }

    @Override
    public final void doInit() {
        activity = Preconditions.checkNotNull(config.activity);

        // key (the app id) serves as the video zone and placementId as the interstitial zone. Any of these
        // four values being null makes init throw.
        videoZone = Preconditions.checkNotNull(config.key);

        userId = Preconditions.checkNotNull(config.userId);

        interstitialZone = Preconditions.checkNotNull(config.adPlacementId);

        // The user-id option is set only when the id is non-empty; the null check above already
        // throws on null.
        final AdColonyAppOptions options = new AdColonyAppOptions();

        // give my users an id
        if (!TextUtils.isEmpty(userId)) {
            options.setOption("user_id", userId);
        }

        AdColonyAdOptions ad_options = new AdColonyAdOptions();
        ad_options.enableConfirmationDialog(false);
        ad_options.enableResultsDialog(false);

        adOptions = ad_options;

        // Both zones are registered here, though doLoad and onExpiring request only
        // interstitialZone.
        AdColony.configure(activity, options, videoZone, interstitialZone);

        AdColony.setRewardListener(new AdColonyRewardListener() {
            @Override
            public void onReward(AdColonyReward reward) {
            }
        });
    }

    @Override
    public final void doLoad() {

        // A load that has already started reports is-loading, and a ready ad reports ready again;
        // neither sends a second request. Any other status, such as a failure or no load yet,
        // starts a new request.
        if (getStatus() == EnumAdStatus.AD_STATUS_LOAD_START) {
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_IS_LOADING);
        } else if (getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY) {
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY);
        } else {

            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_START);

            AdColony.requestInterstitial(interstitialZone, listener, adOptions);
        }
    }

    @Override
    public final void doPlay() {
        // Readiness is taken from the status alone; interstitial is the ad stored by
        // onRequestFilled.
        if (getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY) {
            interstitial.show();
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_START);
        } else {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_IS_NOT_READY);
        }
    }
}
