/*
 * Stand-in for the AppNext native ads SDK (com.appnext.nativeads / com.appnext.core): only the
 * members the native ad loader calls. No network: a load reports onError(NO_ADS) unless a test has
 * called NativeAd.setFill(title, description, storeDownloads). Callbacks arrive on the main looper.
 */
package com.appnext.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;

public class NativeAd {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Texts of the ad a filled load returns; null = no fill.
     */
    private static String[] fillAd;

    private final String placementId;
    private NativeAdListener listener;
    private int privacyPolicyColor;
    private int privacyPolicyPosition;
    private String title;
    private String description;
    private String storeDownloads;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    /**
     * For tests only: loads fill with an ad of these texts; setFill(null, null, null) goes back
     * to no fill (the default).
     */
    public static void setFill(String title, String description, String storeDownloads) {
        fillAd = title == null ? null : new String[]{title, description, storeDownloads};
    }

    public void setPrivacyPolicyColor(int color) {
        privacyPolicyColor = color;
    }

    public void setPrivacyPolicyPosition(int position) {
        privacyPolicyPosition = position;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * The request's settings are ignored, and a fill always reports STATIC creative.
     */
    public void loadAd(NativeAdRequest request) {
        final String[] ad = fillAd;
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (ad == null) {
                    listener.onError(NativeAd.this, new AppnextError(AppnextError.NO_ADS));
                    return;
                }
                title = ad[0];
                description = ad[1];
                storeDownloads = ad[2];
                listener.onAdLoaded(NativeAd.this, AppnextAdCreativeType.STATIC);
            }
        });
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdDescription() {
        return description;
    }

    /**
     * The stand-in's ads carry no images.
     */
    public String getIconURL() {
        return null;
    }

    /**
     * Always null too, where the real SDK gives the ad's image URL.
     */
    public String getWideImageURL() {
        return null;
    }

    public String getStoreDownloads() {
        return storeDownloads;
    }
}
