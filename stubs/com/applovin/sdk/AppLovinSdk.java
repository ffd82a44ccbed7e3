/*
 * Stand-in for the AppLovin SDK (com.applovin.sdk / com.applovin.adview): only the members the ad
 * adapters call. No network: a load reports failedToReceiveAd(204) unless a test has called
 * AppLovinSdk.setFill(true); a shown ad reports displayed -> video began/ended -> reward -> hidden
 * at once. Callbacks arrive on the main looper.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {
    /**
     * The SDK's "no fill" error code.
     */
    public static final int NO_FILL = 204;
    public static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean fill;
    private static AppLovinSdk instance;
    private final AppLovinAdService adService = new AppLovinAdService();

    private AppLovinSdk() {
    }

    /**
     * For tests only: whether loads fill (default false, no fill).
     */
    public static void setFill(boolean fill) {
        AppLovinSdk.fill = fill;
    }

    public static boolean isFill() {
        return fill;
    }

    public static void initializeSdk(Context context) {
        getInstance(context);
    }

    /**
     * The context is ignored here, so null works; the real SDK needs one.
     */
    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinAdService getAdService() {
        return adService;
    }
}
