/*
 * Stand-in for the InMobi SDK (com.inmobi.sdk / com.inmobi.ads): only the members the ad adapters
 * call. No network: a load reports onAdLoadFailed (NO_FILL) unless a test has called
 * InMobiSdk.setFill(true); a shown ad reports will display -> displayed -> rewards unlocked ->
 * dismissed at once. Callbacks arrive on the main looper.
 */
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inmobi.ads.listeners.InterstitialAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;

public class InMobiInterstitial {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private final long placementId;
    private final InterstitialAdEventListener listener;
    private boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        final boolean filled = InMobiSdk.isFill() && InMobiSdk.isInitialized();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    ready = true;
                    listener.onAdReceived(InMobiInterstitial.this);
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                } else {
                    listener.onAdLoadFailed(InMobiInterstitial.this, new InMobiAdRequestStatus("NO_FILL: no ad for placement " + placementId));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            listener.onAdDisplayFailed(this);
            return;
        }
        ready = false;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                listener.onAdWillDisplay(InMobiInterstitial.this);
                listener.onAdDisplayed(InMobiInterstitial.this);
                // Fires for every shown ad with an empty map, whereas InMobi unlocks rewards only
                // on rewarded placements, with the rewards they grant.
                listener.onRewardsUnlocked(InMobiInterstitial.this, new HashMap<Object, Object>());
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }
}
