/*
 * Writes one debug log line per call with the provider type, position and placement id, where a
 * null id prints as null. The class has only static members and no instances.
 */
package com.elrania.adlibrary.tracker;

import android.util.Log;

/**
 * Ad show/close events of the strategies. They are written to the log; no ad analytics service
 * is part of this build.
 */
public final class AdEventTracker {
    private static final String TAG = "AdEventTracker";

    private AdEventTracker() {
    }

    public static void track(int adProviderType, int position, String adPlacementId) {
        Log.d(TAG, "adProviderType=" + adProviderType + ", position=" + position + ", adPlacementId=" + adPlacementId);
    }
}
