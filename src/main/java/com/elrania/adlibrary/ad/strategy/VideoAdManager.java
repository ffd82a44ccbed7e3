/*
 * Drives rewarded video through one ProxyManager. init creates the engine once from the video
 * configs, and on every call rebuilds those configs with the current activity. playCachedVideo and
 * loadAndPlay start the engine's interceptor, and hasReadyVideo scans its ad queues. Load and play
 * events from the engine come in through loadListener and playListener and go on to the single
 * public listener, which may be null at any time; close and showing events are also written to
 * AdEventTracker. Configs keep only provider types 4, 36, 110, 327 and 1242 from AdConfig's
 * configured list.
 */
package com.elrania.adlibrary.ad.strategy;

import android.app.Activity;

import com.elrania.adlibrary.tracker.AdEventTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import me.elrania.baseadlibrary.ad.callback.AdEventListenerAdapter;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.ad.config.PlayTimesLimit;
import me.elrania.baseadlibrary.ad.contract.Ad;
import me.elrania.baseadlibrary.ad.contract.LoadListener;
import me.elrania.baseadlibrary.ad.contract.PlayListener;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;
import me.elrania.baseadlibrary.ad.data.EnumAdType;
import me.elrania.baseadlibrary.ad.event.data.AdEventData;
import me.elrania.baseadlibrary.ad.manager.ProxyManager;
import me.elrania.baseadlibrary.exception.data.AdError;

/**
 * Rewarded video counterpart of InterstitialAdManager: builds video configs from AdConfig's
 * networks, keeps one video loaded (playCachedVideo) and plays one (loadAndPlay), forwarding the
 * ProxyManager callbacks to one AdListener.
 */
public final class VideoAdManager {
    /**
     * Position given to video configs; videos are not tied to a screen position.
     */
    private static final int VIDEO_POSITION = 0;

    /**
     * Null until the first init. playCachedVideo and hasReadyVideo return early while it is null,
     * and loadAndPlay calls init first.
     */
    private ProxyManager adService;
    public AdListener listener;
    /**
     * Held weakly, so the singleton does not keep a finished activity alive; configs built after
     * it is cleared get a null activity.
     */
    private WeakReference<Activity> activityRef;

    public static VideoAdManager getInstance() {
        return Holder.instance;
    }

    /**
     * Creates the engine on the first call; every call takes the new activity into the configs.
     */
    public void init(Activity activity) {
        // Set before any config is built, since createAdProvider reads the activity from this ref.
        activityRef = new WeakReference<>(activity);
        if (adService == null) {
            // Built with the application context, so the engine outlives the activity passed to
            // the first init.
            adService = new ProxyManager(activity.getApplicationContext(), "LogVideo");
            adService.init(activity.getApplicationContext(), buildAdList(AdConfig.getVideoAdList()), loadListener, playListener);
        }
        // Runs on every call, including the first, so the configs are rebuilt with the activity
        // just passed.
        resetConfig();
    }

    public void setAdListener(AdListener adListener) {
        this.listener = adListener;
    }

    /**
     * Loads video networks in order until one is ready, so a video is cached for the next play.
     * Does nothing before init.
     */
    public void playCachedVideo() {
        if (adService == null) {
            return;
        }
        adService.interceptor.loadAndPlayAll(1, AdConfig.getVideoAdList(), new AdEventListenerAdapter() {
            @Override
            public void onAdStarted(AdEventData data) {
            }
        });
    }

    /**
     * A loaded video that is not over a limit nor switched off.
     */
    public boolean hasReadyVideo() {
        if (adService == null) {
            return false;
        }
        // Only ads already in the engine's queues are seen, and the first one that passes all five
        // checks ends the scan.
        for (Ad ad : adService.interceptor.adQueues.adsByKey.values()) {
            if (ad.getConfig().adType == EnumAdType.AD_TYPE_VIDEO
                    && ad.getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY
                    && !adService.interceptByProviderType(ad)
                    && !adService.interceptByPlacementId(ad)
                    && !adService.isDisabled(ad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads and shows one video on this activity; the listener hears onAdAllFailed when none
     * was shown.
     */
    public void loadAndPlay(Activity activity) {
        // Calling init here makes this work before any explicit init and points new configs at
        // this activity.
        init(activity);
        adService.interceptor.loadAndPlayOneSlot(new AdEventListenerAdapter() {
            @Override
            public void onAdFinished(AdEventData data) {
                // A finished round with no play counted is reported once as all failed; any other
                // finish says nothing here.
                if (data.playCount == 0 && listener != null) {
                    listener.onAdAllFailed();
                }
            }
        }, null);
    }

    /**
     * Field initializers run when Holder creates the instance, so both listeners exist before init
     * hands them to the engine.
     */
    private final LoadListener loadListener = new LoadListener() {
        @Override
        public void onLoadStart(AdInstanceConfig config) {
            if (listener != null) {
                listener.onAdStartLoading(config);
            }
        }

        @Override
        public void onLoadFailed(AdError error) {
            if (listener != null) {
                listener.onAdLoadError(error.config);
            }
        }

        @Override
        public void onLoadReady(AdInstanceConfig config) {
            if (listener != null) {
                listener.onAdCached(config);
            }
        }
    };

    private final PlayListener playListener = new PlayListener() {
        @Override
        public void onPlayFailed(AdError error) {
        }

        @Override
        public void onClosed(AdInstanceConfig config) {
            // Tracking happens only while a listener is set, the same as for showing events.
            if (listener != null) {
                listener.onAdClosed(config);
                AdEventTracker.track(config.adProviderType, VIDEO_POSITION, config.adPlacementId);
            }
        }

        @Override
        public void onClick(AdInstanceConfig config) {
            if (listener != null) {
                listener.onAdClick(config);
            }
        }

        @Override
        public void onPlayStart(AdInstanceConfig config) {
        }

        @Override
        public void onComplete(AdInstanceConfig config) {
            if (listener != null) {
                listener.onAdComplete(config);
            }
        }

        @Override
        public void onAlreadyPlaying(AdInstanceConfig config) {
            if (listener != null) {
                listener.onAdShowing(config);
                AdEventTracker.track(config.adProviderType, VIDEO_POSITION, config.adPlacementId);
            }
        }
    };

    private void resetConfig() {
        if (adService != null) {
            // Builds a fresh list from the current AdConfig ids and activity each time this runs.
            adService.preloadAds(buildAdList(AdConfig.getVideoAdList()));
        }
    }

    /**
     * Keeps the video networks of the list, in list order.
     */
    private List<AdInstanceConfig> buildAdList(List<Integer> adTypeList) {
        List<AdInstanceConfig> configs = new ArrayList<>();
        // Order follows AdConfig's ascending list; e.g. [4, 110, 300, 1242] yields configs for 4,
        // 110 and 1242, and 300 is dropped.
        for (int adProviderType : adTypeList) {
            switch (adProviderType) {
                case 4:
                case 36:
                case 110:
                case 327:
                case 1242:
                    configs.add(createAdProvider(adProviderType));
                    break;
                default:
                    break;
            }
        }
        return configs;
    }

    private AdInstanceConfig createAdProvider(int adProviderType) {
        // The key comes from placementIds and the placement from defaultPlacementIds. The limits
        // come from the maps, with NO_LIMIT when absent.
        AdConfig adConfig = AdConfig.InstanceHolder.instance;
        AdInstanceConfig.Builder builder = new AdInstanceConfig.Builder();
        builder.activity = activityRef == null ? null : activityRef.get();
        builder.adProviderType = adProviderType;
        builder.adType = EnumAdType.AD_TYPE_VIDEO;
        builder.key = adConfig.getDefaultPlacementId(adProviderType);
        builder.userId = adConfig.userIdKey;
        String placementId = adConfig.getPlacementId(adProviderType, VIDEO_POSITION);
        builder = builder.setAdPlacementId(placementId);
        builder.position = VIDEO_POSITION;
        builder.isDebug = true;
        // The limit is looked up by the type as text, e.g. "1242", and the same value also feeds
        // the daily window below.
        int limit = adConfig.getAdLimitWithAdProviderType(String.valueOf(adProviderType));
        builder.playTimesByAdProviderType = limit;
        // Video plays are counted in a rolling window of one day.
        builder.videoAdPlayTimesData = new PlayTimesLimit(limit, 1);
        // The key looks like "4_z1". A null placement makes it "4_null", which only matches a
        // limit stored under that text.
        builder.playTimesByAdPlacementId = adConfig.getAdLimitWithPlacementId(adProviderType + "_" + placementId);
        builder.clazz = AdClassRegistry.getAdClass(adProviderType);
        return builder.build();
    }

    /**
     * The JVM creates instance the first time Holder is touched, which is on getInstance.
     */
    public static final class Holder {
        public static VideoAdManager instance = new VideoAdManager();
    }
}
