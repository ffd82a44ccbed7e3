/*
 * Wraps an AppLovin standard interstitial in the AbstractAd lifecycle. doInit starts the SDK and
 * creates a dialog, and doLoad fetches the next interstitial from the ad service and keeps it in
 * loadedAd. doPlay sets listeners on the dialog and renders that ad. doLoad and doPlay both need
 * the dialog from doInit, and doPlay also needs loadedAd from a load.
 */
package com.elrania.adlibrary.applovin;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

import me.elrania.baseadlibrary.ad.base.AbstractAd;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;

public class AppLovinInterstitial extends AbstractAd {

    private AppLovinInterstitialAdDialog dialog;
    private AppLovinAd loadedAd;

    @Override
    public final String getAdName() {
        return "AppLovin";
    }

    @Override
    public final void doInit() {
        AppLovinSdk.initializeSdk(config.activity);

        // The dialog is tied to the activity, while loads use the SDK instance obtained for the
        // application.
        dialog = AppLovinInterstitialAd.create(AppLovinSdk.getInstance(config.activity), config.activity);
    }

    @Override
    public final void doLoad() {
        // Without init there is no dialog, and load reports load-not-init.
        if(dialog == null) {
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_NOT_INIT);
            return;
        }

        // A ready status is echoed without a new fetch, so loadedAd keeps the earlier ad; any
        // other status starts a new fetch.
        if (getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY) {
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY);
        } else {
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_START);

            AppLovinSdk.getInstance( config.activity.getApplication() ).getAdService().loadNextAd( AppLovinAdSize.INTERSTITIAL, new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    // Stored before the ready report, so doPlay can find it once the status reads
                    // ready.
                    loadedAd = ad;
                    notifyStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY);
                }

                @Override
                public void failedToReceiveAd(int errorCode) {
                    notifyStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL);
                }
            });
        }
    }

    @Override
    public final void doPlay() {
        if (dialog == null) {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_NOT_INIT);
            return;
        }

        // Both the status and a stored ad are required; loadedAd stays null until adReceived, so a
        // ready status alone is not enough.
        if (getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY && loadedAd != null) {

            // These listeners are set anew on every play, replacing the ones from earlier plays,
            // before the ad is shown so that they hear all of its events.
            dialog.setAdDisplayListener(new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {
                    // Display reports start and completion together; the playback-ended callback
                    // below reports nothing.
                    notifyStatus(EnumAdStatus.AD_STATUS_PLAY_START);
                    notifyStatus(EnumAdStatus.AD_STATUS_PLAY_COMPLETE);
                }

                @Override
                public void adHidden(AppLovinAd ad) {
                    notifyStatus(EnumAdStatus.AD_STATUS_PLAY_CLOSED);
                }
            });
            dialog.setAdClickListener(new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd ad) {
                    notifyStatus(EnumAdStatus.AD_STATUS_CLICK_AD);
                }
            });

            dialog.setAdVideoPlaybackListener(new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd ad) {
                    notifyStatus(EnumAdStatus.AD_STATUS_PLAY_IS_PLAYING);
                }

                @Override
                public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {

                }
            });

            // Renders the stored ad through the dialog; loadedAd is not cleared afterwards.
            dialog.showAndRender(loadedAd);

        } else {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_IS_NOT_READY);
        }
    }

}
