/*
 * Turns AdConfig's list of interstitial provider codes into AdInstanceConfig objects and hands
 * them to a ProxyManager, which loads and plays them and reports back through loadListener and
 * playListener. init must run first: it stores the activity, creates the ProxyManager on the first
 * call and preloads. loadAndPlay and resetConfig re-read AdConfig and rebuild the configs each
 * time. Before building, codes are filtered against blackAdList, with 28/34 and 3/22/33 treated as
 * one type, and only a fixed set of codes gets a config. The placementId field is shared state
 * that each public entry point overwrites and that the builders and trackers read.
 */
package com.elrania.adlibrary.ad.strategy;

import android.app.Activity;

import com.elrania.adlibrary.tracker.AdEventTracker;
import com.lifecycle.joybar.lifecyclelistener.util.CollectionUtil;

import me.elrania.baseadlibrary.ad.contract.Ad;
import me.elrania.baseadlibrary.ad.contract.LoadListener;
import me.elrania.baseadlibrary.ad.contract.PlayListener;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;
import me.elrania.baseadlibrary.ad.data.EnumAdType;
import me.elrania.baseadlibrary.ad.manager.ProxyManager;
import me.elrania.baseadlibrary.ad.event.data.AdEventData;
import me.elrania.baseadlibrary.ad.callback.AdEventListenerAdapter;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.exception.data.AdError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide singleton reached through InstanceHolder. It builds interstitial configs from
 * AdConfig's list and forwards ProxyManager callbacks to a single AdListener.
 */
public final class InterstitialAdManager {
    /**
     * Null until the first init; loadAd and loadAndPlay use it without a check, so they must
     * follow init.
     */
    private ProxyManager adService;
    /**
     * Each forward in the two listeners checks this for null, so events that arrive before
     * setAdListener are dropped.
     */
    AdListener adListener;
    /**
     * A weak reference leaves the activity collectable; buildProviderConfig reads it, so configs
     * built after collection carry a null activity.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Codes dropped before configs are built; matching goes through normalizeAdType, so listing 34
     * also drops 28.
     */
    private List<Integer> blackAdList = new ArrayList<>();
    /**
     * Host placement from the latest init, loadAd or loadAndPlay; it is read again later by
     * createAdProvider, buildProviderConfig and the tracker calls.
     */
    int placementId;
    /**
     * Copied into each config's loadTimeoutMilliseconds.
     */
    private int loadTimeoutMs = 500;

    public static InterstitialAdManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Safe to call again: the second and later calls only refresh the activity, the placement and
     * the configs.
     */
    public void init(Activity activity, int placementId) {
        this.placementId = placementId;
        List<Integer> adProviderTypes = AdConfig.getInterstitialAdList();
        // Must be set before buildAdList runs, because buildProviderConfig reads activityRef.
        activityRef = new WeakReference<>(activity);
        if (adService == null) {
            // 初始化
            adService = new ProxyManager(activity.getApplicationContext(), "LogInterstitial");
            // 预fetch
            adService.init(activity.getApplicationContext(), buildAdList(adProviderTypes), loadListener, playListener);
        }
        // 刷新配置
        resetConfig();
    }

    /**
     * 直接预加载
     */
    public void loadAd(int placementId) {
        // Stored first, so that playListener's tracker calls report this placement.
        this.placementId = placementId;
        // Hands ProxyManager the raw code list with a count of 1, not built configs; when
        // onAdStarted sees loadCount 0, the failure is reported as onAdAllFailed.
        adService.interceptor.loadAndPlayAll(1, AdConfig.getInterstitialAdList(), new AdEventListenerAdapter() {
            @Override
            public void onAdStarted(AdEventData statisticsInfo) {
                if (statisticsInfo.loadCount == 0) {
                    if (adListener != null) {
                        adListener.onAdAllFailed();
                    }
                }
            }
        });
    }

    /**
     * True only when some queued ad is an interstitial, is READY, passes every intercept check, is
     * not disabled and has a provider code still in AdConfig's interstitial list; false before
     * init.
     */
    public boolean hasCachedAd() {
        if (adService == null) {
            return false;
        }
        createAdProvider(28);
        EnumAdType type = EnumAdType.AD_TYPE_INTERSTITIAL;
        List<Integer> interstitialAdList = AdConfig.getInterstitialAdList();
        // 查找已就绪、未受限制且在插屏列表中的缓存广告
        Iterator iterator = CollectionUtil.toList(adService.interceptor.adQueues.adsByKey).iterator();
        // Stays -1 unless a match is found; the final check counts any code >= 0 as found.
        int cachedAdProviderType = -1;
        while (iterator.hasNext()) {
            Ad adInstance = (Ad) iterator.next();
            // An instance is skipped unless it is an interstitial, READY, within its provider,
            // position and placement limits, and not disabled.
            if (adInstance.getConfig().adType != type
                    || adInstance.getStatus() != EnumAdStatus.AD_STATUS_LOAD_LOAD_READY
                    || adService.interceptByProviderType(adInstance)
                    || adService.interceptByAdPosition(adInstance)
                    || adService.interceptByPlacementId(adInstance)
                    || adService.isDisabled(adInstance)) {
                continue;
            }
            // An ad that passes every check is still skipped if its code is no longer in
            // AdConfig's current list.
            if (interstitialAdList.contains(adInstance.getConfig().adProviderType)) {
                cachedAdProviderType = adInstance.getConfig().adProviderType;
                break;
            }
        }
        return cachedAdProviderType >= 0;
    }

    public void loadAndPlay(int placementId) {
        this.placementId = placementId;
        // Configs are rebuilt before playing, so play limits and provider placement ids follow
        // this placement.
        resetConfig();
        adService.interceptor.loadAndPlayOneSlot(new AdEventListenerAdapter() {
            @Override
            public void onAdFinished(AdEventData statisticsInfo) {
                // A playCount of 0 at finish means nothing was played in the slot, which is
                // reported as onAdAllFailed.
                if (statisticsInfo.playCount == 0) {
                    if (adListener != null) {
                        adListener.onAdAllFailed();
                    }
                }
            }
        }, null);
    }

    /**
     * Field initializers run at construction, so this listener already exists when init passes it
     * to ProxyManager.
     */
    private LoadListener loadListener = new LoadListener() {

        @Override
        public void onLoadStart(AdInstanceConfig config) {
            if (adListener != null) {
                adListener.onAdStartLoading(config);
            }
        }

        @Override
        public void onLoadReady(AdInstanceConfig config) {
            if (adListener != null) {
                adListener.onAdCached(config);
            }
        }

        @Override
        public void onLoadFailed(AdError error) {
            if (adListener != null) {
                // The listener gets the failing config taken from the error, not the error itself.
                adListener.onAdLoadError(error.config);
            }
        }
    };

    /**
     * onPlayFailed and onPlayStart are empty, so those two events never reach adListener.
     */
    private PlayListener playListener = new PlayListener() {

        @Override
        public void onPlayFailed(AdError error) {
        }

        @Override
        public void onAlreadyPlaying(AdInstanceConfig config) {
            if (adListener != null) {
                adListener.onAdShowing(config);
                // Tracking runs only when a listener is set, and it records the provider code, the
                // host placement and the provider placement id.
                AdEventTracker.track(config.adProviderType, placementId, config.adPlacementId);
            }
        }

        @Override
        public void onPlayStart(AdInstanceConfig config) {
        }

        @Override
        public void onComplete(AdInstanceConfig config) {
            if (adListener != null) {
                adListener.onAdComplete(config);
            }
        }

        @Override
        public void onClick(AdInstanceConfig config) {
            if (adListener != null) {
                adListener.onAdClick(config);
            }
        }

        @Override
        public void onClosed(AdInstanceConfig config) {
            if (adListener != null) {
                adListener.onAdClosed(config);
                // Tracks again on close with the same three values used in onAlreadyPlaying.
                AdEventTracker.track(config.adProviderType, placementId, config.adPlacementId);
            }
        }

    };

    /**
     * Replaces any earlier listener; only one listener receives events at a time.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Example with an empty blacklist: input [28, 110, 1238] yields configs for 28 and 1238, while
     * 110 hits default and is dropped even though AdClassRegistry has a class for it.
     */
    private List<AdInstanceConfig> buildAdList(List<Integer> adTypeList) {
        List<AdInstanceConfig> mutantAdConfiges = new ArrayList<>();
        List<Integer> filtered = filterBlackList(adTypeList, blackAdList);
        for (int adProviderType : filtered) {
            AdInstanceConfig adConfig;
            switch (adProviderType) {
                case 1:
                case 28:
                case 111:
                case 326:
                case 1231:
                case 1236:
                case 1241:
                case 1246:
                case 1238:
                case 1239:
                    adConfig = createAdProvider(adProviderType);
                    break;
                default:
                    adConfig = null;
            }
            // Unsupported codes give null and are skipped, so the result can be shorter than the
            // input or empty.
            if (adConfig != null) {
                mutantAdConfiges.add(adConfig);
            }
        }
        return mutantAdConfiges;
    }

    private AdInstanceConfig createAdProvider(int adProviderType) {
        AdInstanceConfig.Builder builder = buildProviderConfig(adProviderType);
        // The per-provider limit is looked up by the code as a string, e.g. "28".
        builder.playTimesByAdProviderType = AdConfig.InstanceHolder.instance
                .getAdLimitWithAdProviderType(String.valueOf(adProviderType));
        String placementId = AdConfig.InstanceHolder.instance.getPlacementId(adProviderType, this.placementId);
        // Builds the per-placement limit key from the code and the provider placement id, e.g.
        // code 326 with id "abc" looks up "326_abc".
        String key = adProviderType + "_" + placementId;
        // Overwrites the default of 3 set in buildProviderConfig.
        builder.playTimesByAdPlacementId = AdConfig.InstanceHolder.instance.getAdLimitWithPlacementId(key);
        // hasCachedAd compares against this type, so a config without it would never count as
        // cached.
        builder.adType = EnumAdType.AD_TYPE_INTERSTITIAL;
        return builder.build();
    }

    private AdInstanceConfig.Builder buildProviderConfig(int adProviderType) {
        AdInstanceConfig.Builder builder = new AdInstanceConfig.Builder();
        builder.activity = activityRef.get();
        builder.key = AdConfig.InstanceHolder.instance.getDefaultPlacementId(adProviderType);
        builder.userId = AdConfig.InstanceHolder.instance.userIdKey;
        builder = builder.setAdPlacementId(AdConfig.InstanceHolder.instance.getPlacementId(adProviderType, placementId));
        builder.isPlaySuccessReloadSelf = false;
        builder.isPlaySuccessPreloadNext = false;
        builder.isLoadErrorReloadSelf = false;
        // position holds the host placementId, not the provider placement id set just above.
        builder.position = placementId;
        builder.isDebug = true;
        builder.loadTimeoutMilliseconds = loadTimeoutMs;
        builder.adProviderType = adProviderType;
        builder.playTimesByAdPlacementId = 3;//default
        builder.key = AdConfig.InstanceHolder.instance.getDefaultPlacementId(adProviderType);
        // Null for codes that AdClassRegistry does not register.
        Class adClass = AdClassRegistry.getAdClass(adProviderType);
        builder.clazz = adClass;

        return builder;
    }

    /**
     * Does nothing before init; after init it rebuilds configs from the current AdConfig list and
     * placementId and passes them to preloadAds.
     */
    private void resetConfig() {
        if (adService != null) {
            List<Integer> adProviderTypes = AdConfig.getInterstitialAdList();
            adService.preloadAds(buildAdList(adProviderTypes));
        }
    }

    /**
     * Returns a new list that keeps the original order and codes. Example: original [28, 34, 5]
     * with black [34] gives [5], since 28 and 34 both normalise to 28.
     */
    private static List<Integer> filterBlackList(List<Integer> originalAdList, List<Integer> blackAdList) {
        List<Integer> resultAdList = new ArrayList<>();
        List<Integer> filteredList = new ArrayList<>(originalAdList);
        if (blackAdList.size() > 0) {
            for (int type1 : originalAdList) {
                boolean match = false;
                for (int type2 : blackAdList) {
                    if (normalizeAdType(type2) == normalizeAdType(type1)) {
                        match = true;
                        break;
                    }
                }
                if (!match) {
                    resultAdList.add(type1);
                }
            }
        } else {
            // With an empty blacklist a copy is returned, so the caller never gets originalAdList
            // itself.
            resultAdList = filteredList;
        }
        return resultAdList;
    }

    /**
     * Used only for comparison: 34 counts as 28, and 22 and 33 count as 3, while the returned list
     * keeps the original codes.
     */
    private static int normalizeAdType(final int i) {
        switch (i) {
            case 28:
            case 34:
                return 28;
            case 3:
            case 22:
            case 33:
                return 3;
            default:
                return i;
        }
    }

    /**
     * The instance is created when this class is first loaded, whether through getInstance or
     * through direct access to the field.
     */
    public static final class InstanceHolder {
        public static InterstitialAdManager instance = new InterstitialAdManager();
    }
}
