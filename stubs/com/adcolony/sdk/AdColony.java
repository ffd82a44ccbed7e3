/*
 * Stand-in for the AdColony SDK (com.adcolony.sdk): only the members the ad adapters call. No
 * network: a request reports "not filled" unless a test has called AdColony.setFill(true); a
 * shown ad reports opened -> reward -> closed at once. Callbacks arrive on the main looper.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class AdColony {
    private static boolean fill;
    private static boolean configured;
    private static AdColonyRewardListener rewardListener;
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * For tests only: whether requests fill (default false, no fill).
     */
    public static void setFill(boolean fill) {
        AdColony.fill = fill;
    }

    public static boolean configure(Activity activity, String appId, String... zoneIds) {
        return configure(activity, null, appId, zoneIds);
    }

    /**
     * Options and zone ids are ignored, so any zone id can be requested; the real SDK serves only
     * zones passed to configure.
     */
    public static boolean configure(Activity activity, AdColonyAppOptions options, String appId, String... zoneIds) {
        configured = activity != null && appId != null;
        return configured;
    }

    public static boolean setRewardListener(AdColonyRewardListener listener) {
        rewardListener = listener;
        return true;
    }

    static AdColonyRewardListener getRewardListener() {
        return rewardListener;
    }

    public static boolean requestInterstitial(final String zoneId, final AdColonyInterstitialListener listener, AdColonyAdOptions options) {
        if (!configured || listener == null) {
            return false;
        }
        final boolean filled = fill;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (filled) {
                    listener.onRequestFilled(new AdColonyInterstitial(zoneId, listener));
                } else {
                    listener.onRequestNotFilled(new AdColonyZone(zoneId));
                }
            }
        });
        return true;
    }
}
