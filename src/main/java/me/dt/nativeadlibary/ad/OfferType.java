/*
 * Maps a call-to-action text to OFFER_TYPE_INSTALL when ToolsForAd finds install words in it, else
 * to OFFER_TYPE_OTHER. The value goes into BaseNativeAdData.offerType.
 */
package me.dt.nativeadlibary.ad;

import me.dt.nativeadlibary.util.ToolsForAd;

/**
 * What the user is asked to do by a native ad: install an app, or anything else.
 */
public final class OfferType {
    public static final int OFFER_TYPE_OTHER = 0;
    public static final int OFFER_TYPE_INSTALL = 1;

    private OfferType() {
    }

    public static int getOfferType(String callToAction) {
        return ToolsForAd.containInstallWords(callToAction) ? OFFER_TYPE_INSTALL : OFFER_TYPE_OTHER;
    }
}
