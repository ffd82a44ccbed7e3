/*
 * Keeps the ad network ids in two static sparse arrays keyed by provider type code, and the
 * per-day limits in two maps on the single InstanceHolder instance. The strategies ask for the
 * configured type list, then build each network's config from the id, placement and limits looked
 * up here. A limit that is not configured reads as NO_LIMIT.
 */
package com.elrania.adlibrary.ad.strategy;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Ad network ids by provider type code, filled by the app at start, and the per-day play limits.
 * placementIds holds each network's app/account id (YOUR_AD_APP_ID_*, SDK keys, unit ids),
 * defaultPlacementIds the zone/placement to request (YOUR_AD_ZONE_ID_*, YOUR_AD_PLACEMENT_ID_*).
 */
public final class AdConfig {
    /**
     * Limit used when none is configured: the builder's "unlimited" value.
     */
    static final int NO_LIMIT = 1073741824;

    /**
     * These are static and shared by every caller; the reads below tolerate the arrays being
     * replaced by null.
     */
    public static SparseArray<String> placementIds = new SparseArray<>();
    public static SparseArray<String> defaultPlacementIds = new SparseArray<>();

    /**
     * User id handed to the networks that reward a user (AdColony, AppLovin); empty when none.
     */
    public String userIdKey = "";
    /**
     * Plays allowed per day, keyed by provider type ("1241").
     */
    public final Map<String, Integer> adLimitsByProviderType = new HashMap<>();
    /**
     * Plays allowed per day, keyed by "<type>_<placementId>".
     */
    public final Map<String, Integer> adLimitsByPlacementId = new HashMap<>();

    private AdConfig() {
    }

    /**
     * Every provider type that has an id configured, in ascending order. The interstitial
     * strategy keeps the interstitial networks among them.
     */
    public static List<Integer> getInterstitialAdList() {
        return configuredTypes();
    }

    /**
     * Same set as getInterstitialAdList; the video strategy keeps the video networks among them.
     */
    public static List<Integer> getVideoAdList() {
        return configuredTypes();
    }

    /**
     * Takes the union of both arrays' keys, drops duplicates and sorts ascending; e.g. keys {1242,
     * 4} and {4, 110} give [4, 110, 1242].
     */
    private static List<Integer> configuredTypes() {
        List<Integer> types = new ArrayList<>();
        addKeys(types, placementIds);
        addKeys(types, defaultPlacementIds);
        java.util.Collections.sort(types);
        return types;
    }

    /**
     * A null array adds nothing, and contains keeps each type once even when both arrays hold it.
     */
    private static void addKeys(List<Integer> types, SparseArray<String> ids) {
        if (ids == null) {
            return;
        }
        for (int i = 0; i < ids.size(); i++) {
            if (!types.contains(ids.keyAt(i))) {
                types.add(ids.keyAt(i));
            }
        }
    }

    /**
     * Exact-key lookup, so an unconfigured type such as "36", when only "1241" is set, gets
     * NO_LIMIT.
     */
    public int getAdLimitWithAdProviderType(String adProviderType) {
        Integer limit = adLimitsByProviderType.get(adProviderType);
        return limit == null ? NO_LIMIT : limit;
    }

    /**
     * The key takes the form the strategies build; e.g. type 4 with placement z1 looks up "4_z1".
     */
    public int getAdLimitWithPlacementId(String key) {
        Integer limit = adLimitsByPlacementId.get(key);
        return limit == null ? NO_LIMIT : limit;
    }

    /**
     * The network's app/account id (the config's key).
     */
    public String getDefaultPlacementId(int adProviderType) {
        return placementIds == null ? null : placementIds.get(adProviderType);
    }

    /**
     * The zone/placement to request for this network. No id differs by ad position in this app,
     * so every position gets the network's one placement.
     */
    public String getPlacementId(int adProviderType, int position) {
        return defaultPlacementIds == null ? null : defaultPlacementIds.get(adProviderType);
    }

    public static final class InstanceHolder {
        /**
         * Created when InstanceHolder is first touched; every caller shares this one object and
         * its limit maps.
         */
        public static final AdConfig instance = new AdConfig();
    }
}
