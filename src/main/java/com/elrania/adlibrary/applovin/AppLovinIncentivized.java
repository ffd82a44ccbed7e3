/*
 * Wraps an AppLovin incentivized interstitial in the AbstractAd lifecycle. doInit starts the SDK
 * and creates one ad object tagged with the user id, and doLoad preloads it. doPlay shows it with
 * fresh listeners that turn playback, display and click events into EnumAdStatus reports. doLoad
 * skips the preload when getStatus already reads load-ready, while doPlay checks the SDK's own
 * readiness instead of the status.
 */
package com.elrania.adlibrary.applovin;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;

import java.util.Map;

import me.elrania.baseadlibrary.ad.base.AbstractAd;
import me.elrania.baseadlibrary.ad.base.BaseAdAdapter;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;

public class AppLovinIncentivized extends AbstractAd {


    private AppLovinIncentivizedInterstitial incentivizedAd;
    private String userId;

    @Override
    public final String getAdName() {
        return "AppLovin";
    }

    @Override
    public final void doInit() {
        // A null user id throws before the SDK is touched, so nothing is created.
        userId = Preconditions.checkNotNull(config.userId);
        AppLovinSdk.initializeSdk(config.activity);
        // The ad is bound to the application context; the activity itself is passed only at show
        // time.
        incentivizedAd = AppLovinIncentivizedInterstitial.create(config.activity.getApplicationContext());
        incentivizedAd.setUserIdentifier(userId);
    }

    @Override
    public final void doLoad() {

        // A ready status is echoed back without a second preload; any other status, including an
        // ongoing load, starts a new preload.
        if(getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY){
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY);
        }else{
            notifyStatus(EnumAdStatus.AD_STATUS_LOAD_START);
            incentivizedAd.preload(new AppLovinAdLoadListener() {
                @Override
                public void adReceived(AppLovinAd ad) {
                    // Readiness goes through updateStatus with the load-ready tag, while the
                    // failure path below uses notifyStatus.
                    updateStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY,BaseAdAdapter.LOAD_READY_TAG);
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
        // incentivizedAd is set only in doInit, so this catches a play before init; past this
        // point, readiness is decided by the SDK's isAdReadyToDisplay rather than by getStatus.
        if (incentivizedAd == null) {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_NOT_INIT);
            return;
        }

        //初始化奖励监听
        if(incentivizedAd.isAdReadyToDisplay()){

            AppLovinAdRewardListener rewardListener ;
            AppLovinAdVideoPlaybackListener videoPlaybackListener;
            AppLovinAdDisplayListener displayListener;
            AppLovinAdClickListener clickListener;

            // Every reward callback is left empty, so reward results produce no status report.
            rewardListener = new AppLovinAdRewardListener() {
                @Override
                public void userRewardVerified(final AppLovinAd ad, final Map<String, String> response) {
                }

                @Override
                public void userOverQuota(final AppLovinAd ad, final Map<String, String> response) {
                }

                @Override
                public void userRewardRejected(final AppLovinAd ad, final Map<String, String> response) {
                }

                @Override
                public void validationRequestFailed(final AppLovinAd ad, final int errorCode) {
                }

                @Override
                public void userDeclinedToViewAd(final AppLovinAd ad) {
                }
            };

            //监听视频播放
            videoPlaybackListener = new AppLovinAdVideoPlaybackListener() {
                @Override
                public void videoPlaybackBegan(AppLovinAd ad) {
                    notifyStatus(EnumAdStatus.AD_STATUS_PLAY_IS_PLAYING);
                }

                // Completion is reported only for a video watched through.
                @Override
                public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched) {
                    // When fullyWatched is false, for example a viewer leaving at 40
                    // percentViewed, no completion is sent, only the closed report from adHidden.
                    if (fullyWatched) {
                        notifyStatus(EnumAdStatus.AD_STATUS_PLAY_COMPLETE);
                    }
                }
            };

            //监听广告显示
            displayListener = new AppLovinAdDisplayListener() {
                @Override
                public void adDisplayed(AppLovinAd ad) {
                    // Completion comes from videoPlaybackEnded, once the video has finished.
                }

                @Override
                public void adHidden(AppLovinAd ad) {
                    notifyStatus(EnumAdStatus.AD_STATUS_PLAY_CLOSED);
                }
            };

            //监听广告点击
            clickListener = new AppLovinAdClickListener() {
                @Override
                public void adClicked(AppLovinAd ad) {
                    notifyStatus(EnumAdStatus.AD_STATUS_CLICK_AD);
                }
            };

            //设置各种监听并展示广告
            incentivizedAd.show(config.activity,rewardListener,videoPlaybackListener,displayListener,clickListener);
            // PLAY_START is reported right after show is called, apart from the playback
            // callbacks.
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_START);
        }else {
            notifyStatus(EnumAdStatus.AD_STATUS_PLAY_IS_NOT_READY);
        }

    }
}
