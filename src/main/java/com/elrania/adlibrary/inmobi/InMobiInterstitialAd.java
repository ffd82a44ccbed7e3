/*
 * Drives one InMobi interstitial through BaseAd's status values; AdClassRegistry maps code 1241 to
 * it. doInitAd starts the SDK with a GDPR consent flag, loadAd creates the InMobiInterstitial on
 * first use and requests an ad, and playAd shows the ad once it is READY. Results go out only
 * through setStatus, from the load guards, from playAd and from the SDK listener callbacks.
 */
package com.elrania.adlibrary.inmobi;

import android.app.Activity;

import com.elrania.adlibrary.ad.gdpr.GdprConsent;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.Map;

import me.elrania.baseadlibrary.ad.base.BaseAd;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class InMobiInterstitialAd extends BaseAd {
    /**
     * Created on the first loadAd that passes the guards, then reused by later loads and by
     * playAd.
     */
    private InMobiInterstitial interstitialAd;
    private Activity activity;

    @Override
    public final void doInitAd() {
        // loadAd and playAd both use this cached activity, so doInitAd has to run before either of
        // them.
        this.activity = this.configuration.activity;
        // SDK init is posted to the UI thread, so it may not have finished when doInitAd returns.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject consentObject = new JSONObject();
                try {
                    // If put fails, the exception is printed and the SDK is still initialised,
                    // with an empty consent object.
                    consentObject.put("gdpr_consent_available", GdprConsent.InstanceHolder.instance.consentAvailable);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Uses configuration.key, which InterstitialAdManager fills from AdConfig's
                // getDefaultPlacementId.
                InMobiSdk.init(activity, configuration.key, consentObject);
                InMobiSdk.setLogLevel(InMobiSdk.LogLevel.DEBUG);
            }
        });
    }

    @Override
    public final void loadAd() {
        // A load during LOAD_START only moves the status to IS_LOADING and starts no request; a
        // load on a READY ad writes READY again and keeps the cached ad.
        if (getStatus() == EnumAdStatus.AD_STATUS_LOAD_START) {
            setStatus(EnumAdStatus.AD_STATUS_LOAD_IS_LOADING);
            return;
        } else if (getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY) {
            setStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY);
            return;
        }
        if (interstitialAd == null) {
            // adPlacementId must parse as a long, or Long.parseLong throws NumberFormatException.
            interstitialAd = new InMobiInterstitial(activity, Long.parseLong(this.configuration.adPlacementId), new InterstitialAdEventListener() {
                @Override
                public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
                    super.onAdLoadSucceeded(inMobiInterstitial);
                    // If isReady() is false the status stays LOAD_START: the next loadAd then only
                    // sets IS_LOADING, and the load after that one requests again.
                    if (inMobiInterstitial.isReady()) {
                        setStatus(EnumAdStatus.AD_STATUS_LOAD_LOAD_READY);
                    }
                }

                @Override
                public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
                    super.onAdLoadFailed(inMobiInterstitial, inMobiAdRequestStatus);
                    setStatus(EnumAdStatus.AD_STATUS_LOAD_FAIL);
                }

                @Override
                public void onAdReceived(InMobiInterstitial inMobiInterstitial) {
                    super.onAdReceived(inMobiInterstitial);
                }

                @Override
                public void onAdClicked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                    super.onAdClicked(inMobiInterstitial, map);
                    setStatus(EnumAdStatus.AD_STATUS_CLICK_AD);
                }

                @Override
                public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {
                    super.onAdWillDisplay(inMobiInterstitial);
                }

                @Override
                public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
                    super.onAdDisplayed(inMobiInterstitial);
                    // Both statuses are written back to back on display, so completion is reported
                    // when the ad is shown, not when it is dismissed.
                    setStatus(EnumAdStatus.AD_STATUS_PLAY_IS_PLAYING);
                    setStatus(EnumAdStatus.AD_STATUS_PLAY_COMPLETE);
                }

                @Override
                public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
                    super.onAdDisplayFailed(inMobiInterstitial);
                }

                @Override
                public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
                    super.onAdDismissed(inMobiInterstitial);
                    // Dismissal writes CLOSED after the COMPLETE written on display.
                    setStatus(EnumAdStatus.AD_STATUS_PLAY_CLOSED);
                }

                @Override
                public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
                    super.onUserLeftApplication(inMobiInterstitial);
                }

                @Override
                public void onRewardsUnlocked(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {
                    super.onRewardsUnlocked(inMobiInterstitial, map);
                }
            });
            // Set before load(), so a ready or fail status that a callback writes during load()
            // stays.
            setStatus(EnumAdStatus.AD_STATUS_LOAD_START);
            interstitialAd.load();
        } else {
            // The existing instance is reused after a failure, a close or IS_LOADING: mark
            // LOAD_START again, then load again.
            setStatus(EnumAdStatus.AD_STATUS_LOAD_START);
            interstitialAd.load();
        }
    }

    @Override
    public final void playAd() {
        // Only a READY ad is shown, posted to the UI thread, and later statuses come from the
        // display callbacks. Any other status, including IS_LOADING, gives PLAY_IS_NOT_READY.
        if (getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    interstitialAd.show();
                }
            });
            return;
        }
        setStatus(EnumAdStatus.AD_STATUS_PLAY_IS_NOT_READY);
    }

    @Override
    public final String getAdTag() {
        // Returns the same tag as InMobiInterstitialAdAlt, so the two cannot be told apart by tag.
        return "Inmobi";
    }
}
