/*
 * Drives ad instances built from configurations through three callback-driven chains. The first
 * loads queued ads one after another, the second plays queued ads one after another, and the third
 * alternates loading and playing from a single queue. init or resetConfigurations builds each Ad
 * from the shared AdCache and records it in adQueues with a fresh AdInstanceState. Each public
 * entry point then passes a stage number to AdQueueGroup, filters a working queue by provider type
 * and starts a chain. A chain advances only from inside the listener callbacks it installs on the
 * current ad, and it reports to the caller's AdEventListener through onAdStarted or onAdFinished.
 * Each load or play event is forwarded first to the ad config's own listener and then to the
 * manager-wide listener given to init, while the overridable hooks let a subclass block ads or
 * react to closes and preload chances.
 */
package me.elrania.baseadlibrary.ad.manager;

import android.content.Context;
import android.os.Looper;

import com.lifecycle.joybar.lifecyclelistener.util.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.elrania.baseadlibrary.ad.base.AdLoadListenerAdapter;
import me.elrania.baseadlibrary.ad.base.AdPlayListenerAdapter;
import me.elrania.baseadlibrary.ad.contract.Ad;
import me.elrania.baseadlibrary.ad.contract.LoadListener;
import me.elrania.baseadlibrary.ad.contract.PlayListener;
import me.elrania.baseadlibrary.ad.data.EnumAdStatus;
import me.elrania.baseadlibrary.ad.cache.AdCache;
import me.elrania.baseadlibrary.ad.manager.queue.AdInstanceState;
import me.elrania.baseadlibrary.ad.manager.queue.AdQueueGroup;
import me.elrania.baseadlibrary.ad.callback.AdEventListener;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.ad.config.AdInstanceConfigKey;
import me.elrania.baseadlibrary.exception.data.AdError;
import me.elrania.baseadlibrary.exception.data.LoadError;
import me.elrania.baseadlibrary.exception.data.PlayError;

/**
 * The public entry points are final, so a subclass changes behaviour only through getLogTag and
 * the hooks near the end.
 */
public abstract class AbstractAdInstanceManager {
    /**
     * Manager-wide play listener set by init; each play event reaches it after the ad config's own
     * adPlayCallbackListener.
     */
    PlayListener playCallback;
    /**
     * Starts as an empty list rather than null, so the first init passes its guard. After a
     * non-empty init, further init calls do nothing until resetConfigurations empties this list
     * again.
     */
    private List<AdInstanceConfig> adInstancesConfigurations = new ArrayList<>();
    /**
     * Shared by every chain: the by-key map, the ready, load, play and load-play queues, the
     * per-key states and the load and play counters. This same object is handed to the caller in
     * onAdStarted and onAdFinished.
     */
    public AdQueueGroup adQueues = new AdQueueGroup();
    /**
     * Application context taken in init and passed to every Ad.init call during a rebuild.
     */
    private Context appContext;
    /**
     * Manager-wide load listener set by init; it also receives the synthesized
     * AD_LOAD_EXCEED_LIMIT_TIMES failures for blocked ads.
     */
    LoadListener loadPlayListener;

    /**
     * Appears in the null-list messages of init and resetConfigurations; a subclass overrides it
     * to name itself.
     */
    protected String getLogTag() {
        return "AbstractADInstanceManagerService";
    }

    // Hook called after an ad instance has been closed.
    public void onInstanceClosed(Ad ad) {
    }

    /**
     * The body runs only while the stored configuration list is empty, and that includes storing
     * the listeners. Example: init(ctx, [a, b], l1, p1) followed by init(ctx, [c], l2, p2) keeps a
     * and b and the first pair of listeners.
     */
    public final void init(Context context, List<AdInstanceConfig> list, LoadListener loadListener, PlayListener playListener) {
        if (this.adInstancesConfigurations == null || this.adInstancesConfigurations.size() == 0) {
            this.loadPlayListener = loadListener;
            this.playCallback = playListener;
            // A null list throws here, after the two listeners above are already stored and before
            // any ad is built. The list is stored by reference.
            // A copy, so resetConfigurations can clear it even when the caller's list is the one
            // it is given again, or cannot be changed.
            this.adInstancesConfigurations = new ArrayList<>(Preconditions.checkNotNull(list, String.format("%s configuration can not be initialized with null , have you declared it in your ADManager?", getLogTag())));
            // Only the application context is kept. A null context throws here, after the
            // listeners and the configuration copy are already stored.
            this.appContext = Preconditions.checkNotNull(context.getApplicationContext());
            // Builds from the caller's list, which holds the same configs as the stored copy.
            produceAdInstances(list);
        }
    }

    /**
     * Rebuilds the instance set from scratch. For each config it takes an Ad from the AdCache
     * singleton, initializes it with the app context and the config, and records it under a key of
     * provider type and placement id. A config for which the cache returns null is skipped, so
     * three configs with one unknown type give two ads. The load, play and load-play queues are
     * not touched here.
     */
    private void produceAdInstances(List<AdInstanceConfig> list) {
        int size = list.size();
        this.adQueues.adsByKey.clear();
        this.adQueues.readyQueue.clear();
        // Clearing the states means every dealtNext flag starts false again after a rebuild.
        this.adQueues.instanceStates.clear();
        for (int i = 0; i < size; i++) {
            AdInstanceConfig adInstanceConfig = list.get(i);
            Ad ad = AdCache.SingletonHolder.getInstance().getAd(adInstanceConfig);
            if (ad != null) {
                ad.init(this.appContext, adInstanceConfig);
                ad.initAd();
                AdInstanceConfigKey adInstanceConfigKey = new AdInstanceConfigKey(adInstanceConfig.adProviderType, adInstanceConfig.adPlacementId);
                this.adQueues.adsByKey.put(adInstanceConfigKey, ad);
                // readyQueue receives every built ad in config order. adsByKey and instanceStates
                // hold one entry per key, so a later config with an equal key replaces the earlier
                // entry in those two maps.
                this.adQueues.readyQueue.offer(ad);
                // The dealtNext flag of this state is what stops a chain from advancing twice past
                // the same ad.
                this.adQueues.instanceStates.put(adInstanceConfigKey, new AdInstanceState());
            }
        }
    }

    /**
     * Unlike init, this runs on every call and keeps the listeners and the context from init. The
     * null check comes first, so a null list leaves the queues and configs as they were. The
     * stored list is refilled in place before the ads are rebuilt.
     */
    public final void resetConfigurations(List<AdInstanceConfig> list) {
        Preconditions.checkNotNull(list, String.format("%s configuration can not be initialized with null , have you declared it in your ADManager?", getLogTag()));
        this.adQueues.loadQueue.clear();
        this.adQueues.playQueue.clear();
        this.adQueues.loadPlayQueue.clear();
        this.adInstancesConfigurations.clear();
        this.adInstancesConfigurations.addAll(list);
        produceAdInstances(list);
    }

    /**
     * Starts the load chain. It selects stage 0, drops from loadQueue every ad whose provider type
     * is not in list (a null or empty list keeps all of them), then loads ads one by one until i
     * of them are ready or the queue runs out. This chain never plays an ad.
     */
    public final void loadAndPlayAll(int i, List<Integer> list, AdEventListener adEventListener) {
        setQueueStage(0);
        retainAdsByProvider(this.adQueues.loadQueue, list);
        loadThisAndLoadNext(this.adQueues, i, adEventListener);
    }

    /**
     * Plays ads from playQueue one after another. A failed or blocked ad moves on to the next one,
     * and the chain finishes after the first close or once the queue is empty. Off the main thread
     * it throws before the stage or the queue is touched.
     */
    public final void playAdWithMainThreadCheck(AdEventListener adEventListener, List<Integer> list) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalArgumentException("You must call this method on the main thread");
        }
        setQueueStage(1);
        retainAdsByProvider(this.adQueues.playQueue, list);
        playThisAndPlayNext(this.adQueues, 1, adEventListener);
    }

    /**
     * Stage numbers used here are 0 for loadAndPlayAll, 1 for playAdWithMainThreadCheck and 2 for
     * loadAndPlayOneSlot.
     */
    private void setQueueStage(int i) {
        this.adQueues.setStage(i);
    }

    /**
     * One step of the load-play chain over loadPlayQueue, where list limits which provider types
     * may be played. If some queued ad is already loaded and allowed, it is played through playAd,
     * and the adapter below decides what follows. Otherwise the head ad is only peeked, so it
     * stays queued while it loads, and its ready callback hands over to playOneAndLoadOne.
     */
    private void loadOneAndPlayOne(final AdQueueGroup adQueueGroup, final int i, final AdEventListener adEventListener, final List<Integer> list) {
        final Ad findReadyAd = findReadyAd(adQueueGroup.loadPlayQueue, list);
        if (findReadyAd != null) {
            playAd(findReadyAd, new AdPlayListenerAdapter() {
                @Override
                public final void onPlayFailed(AdError adError) {
                    super.onPlayFailed(adError);
                    // In this path a play failure ends the whole chain instead of trying another
                    // ad.
                    dispatchAdFinished(adEventListener);
                }

                @Override
                public final void onClosed(AdInstanceConfig adInstanceConfig) {
                    super.onClosed(adInstanceConfig);
                    // playAd has already counted this close on the same group, so the check sees
                    // the new value. Example with i = 1: playCount goes from 0 to 1, 1 >= 1, and
                    // onAdFinished is dispatched.
                    int playCount = adQueueGroup.playCount;
                    if (playCount >= i) {
                        dispatchAdFinished(adEventListener);
                        return;
                    }
                    loadOneAndPlayOne(adQueueGroup, i, adEventListener, list);
                }
            });
            return;
        }
        // Peek, not poll: the head stays in the queue while it loads, so findReadyAd can later
        // pick it up as ready.
        final BlockingQueue<Ad> blockingQueue = adQueueGroup.loadPlayQueue;
        final Ad ad = (Ad) blockingQueue.peek();
        if (ad == null || blockingQueue == null) {
            // Nothing is left to load or play, so the chain ends.
            dispatchAdFinished(adEventListener);
        } else if (isLoadIntercepted(ad) || isPlayIntercepted(ad)) {
            // A blocked head is removed and the next step is set up before this ad's
            // AD_LOAD_EXCEED_LIMIT_TIMES failure is reported.
            blockingQueue.poll();
            loadOneAndPlayOne(adQueueGroup, i, adEventListener, list);
            if (ad.getConfig().adLoadCallbackListener != null) {
                ad.getConfig().adLoadCallbackListener.onLoadFailed(new AdError(LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorCode(), LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
            if (this.loadPlayListener != null) {
                this.loadPlayListener.onLoadFailed(new AdError(LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorCode(), LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
        } else {
            // The step ends here; the chain continues only when this ad reports ready or failed.
            ad.setLoadListener(new AdLoadListenerAdapter() {
                @Override
                public final void onLoadStart(AdInstanceConfig adInstanceConfig) {
                    super.onLoadStart(adInstanceConfig);
                    if (adInstanceConfig.adLoadCallbackListener != null) {
                        adInstanceConfig.adLoadCallbackListener.onLoadStart(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                        AbstractAdInstanceManager.this.loadPlayListener.onLoadStart(adInstanceConfig);
                    }
                }

                @Override
                public final void onLoadReady(AdInstanceConfig adInstanceConfig) {
                    super.onLoadReady(adInstanceConfig);
                    if (adInstanceConfig.adLoadCallbackListener != null) {
                        adInstanceConfig.adLoadCallbackListener.onLoadReady(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                        AbstractAdInstanceManager.this.loadPlayListener.onLoadReady(adInstanceConfig);
                    }
                    // An ad whose key has no state never advances the chain. dealtNext turns a
                    // second ready callback into a no-op for the chain, so at most one
                    // playOneAndLoadOne follows per ad and per build.
                    if (adQueueGroup.instanceStates.get(ad.getAdKey()) != null) {
                        if (adQueueGroup.instanceStates.get(ad.getAdKey()).dealtNext) {
                            return;
                        }
                        adQueueGroup.instanceStates.get(ad.getAdKey()).dealtNext = true;
                        // Hands over to the play half. Its findReadyAd can pick this ad, still at
                        // the queue head, if its status is load-ready and its provider type is in
                        // list.
                        playOneAndLoadOne(AbstractAdInstanceManager.this, adQueueGroup, i, adEventListener, list);
                    }
                }

                @Override
                public final void onLoadFailed(AdError adError) {
                    super.onLoadFailed(adError);
                    if (adQueueGroup.instanceStates.get(ad.getAdKey()) != null) {
                        if (!adQueueGroup.instanceStates.get(ad.getAdKey()).dealtNext) {
                            adQueueGroup.instanceStates.get(ad.getAdKey()).dealtNext = true;
                            // Optionally restarts this ad's load through loadOneAd, which sets its
                            // own plain forwarding listener on the ad, before the chain moves on.
                            if (ad.getConfig().isLoadErrorReloadSelf) {
                                loadOneAd(ad);
                            }
                            // The failed head leaves the queue and the next head is tried. Its
                            // state stays dealtNext, so later callbacks from this ad do not move
                            // the chain again.
                            blockingQueue.poll();
                            loadOneAndPlayOne(adQueueGroup, i, adEventListener, list);
                        }
                    }
                    if (ad.getConfig().adLoadCallbackListener != null) {
                        ad.getConfig().adLoadCallbackListener.onLoadFailed(adError);
                    }
                    if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                        AbstractAdInstanceManager.this.loadPlayListener.onLoadFailed(adError);
                    }
                }
            });
        }
    }

    /**
     * Public entry for a single load-and-play round; list restricts which provider types may be
     * played.
     */
    public final void loadAndPlayOneSlot(AdEventListener adEventListener, List<Integer> list) {
        loadAndPlayOne(adEventListener, list);
    }

    private void loadAndPlayOne(AdEventListener adEventListener, List<Integer> list) {
        setQueueStage(2);
        // A null list keeps every ad in loadPlayQueue; the provider filter applies only when an
        // already-ready ad is chosen for play.
        retainAdsByProvider(this.adQueues.loadPlayQueue, null);
        // With i = 1 the chain finishes after the first close.
        loadOneAndPlayOne(this.adQueues, 1, adEventListener, list);
    }

    /**
     * Load chain over loadQueue. Each step polls (removes) one ad and waits for its result; a
     * ready ad raises loadCount and starts the next step while loadCount < i, and a failed ad
     * starts the next step at once without counting. An empty queue dispatches onAdStarted, but
     * reaching i just stops the chain. Example with i = 2 and ads A, B, C: A ready (1), B fails, C
     * ready (2), the chain stops, and nothing is dispatched.
     */
    private void loadThisAndLoadNext(final AdQueueGroup adQueueGroup, final int i, final AdEventListener adEventListener) {
        BlockingQueue<Ad> blockingQueue = adQueueGroup.loadQueue;
        final Ad ad = (Ad) blockingQueue.poll();
        if (ad == null) {
            dispatchAdStarted(adEventListener);
        } else if (isLoadIntercepted(ad)) {
            // A blocked ad counts neither as loaded nor as failed toward i. The next ad is set up
            // before this failure is reported.
            loadThisAndLoadNext(adQueueGroup, i, adEventListener);
            if (ad.getConfig().adLoadCallbackListener != null) {
                ad.getConfig().adLoadCallbackListener.onLoadFailed(new AdError(LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorCode(), LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
            if (this.loadPlayListener != null) {
                this.loadPlayListener.onLoadFailed(new AdError(LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorCode(), LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
        } else {
            ad.setLoadListener(new AdLoadListenerAdapter() {
                @Override
                public final void onLoadStart(AdInstanceConfig adInstanceConfig) {
                    super.onLoadStart(adInstanceConfig);
                    if (adInstanceConfig.adLoadCallbackListener != null) {
                        adInstanceConfig.adLoadCallbackListener.onLoadStart(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                        AbstractAdInstanceManager.this.loadPlayListener.onLoadStart(adInstanceConfig);
                    }
                }

                @Override
                public final void onLoadReady(AdInstanceConfig adInstanceConfig) {
                    super.onLoadReady(adInstanceConfig);
                    // The count rises before the dealtNext check, so a repeated ready from the
                    // same ad still raises loadCount, but only the first ready can start the next
                    // step.
                    adQueueGroup.loadCount = adQueueGroup.loadCount + 1;
                    if (adQueueGroup.instanceStates.get(ad.getAdKey()) != null) {
                        if (!adQueueGroup.instanceStates.get(ad.getAdKey()).dealtNext) {
                            adQueueGroup.instanceStates.get(ad.getAdKey()).dealtNext = true;
                            int loadCount = adQueueGroup.loadCount;
                            if (loadCount < i) {
                                loadThisAndLoadNext(adQueueGroup, i, adEventListener);
                            }
                        }
                    }
                    if (adInstanceConfig.adLoadCallbackListener != null) {
                        adInstanceConfig.adLoadCallbackListener.onLoadReady(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                        AbstractAdInstanceManager.this.loadPlayListener.onLoadReady(adInstanceConfig);
                    }
                }

                @Override
                public final void onLoadFailed(AdError adError) {
                    super.onLoadFailed(adError);
                    if (adQueueGroup.instanceStates.get(ad.getAdKey()) != null) {
                        if (!adQueueGroup.instanceStates.get(ad.getAdKey()).dealtNext) {
                            adQueueGroup.instanceStates.get(ad.getAdKey()).dealtNext = true;
                            // Optional self-reload through loadOneAd, after which the chain
                            // continues with the next polled ad.
                            if (ad.getConfig().isLoadErrorReloadSelf) {
                                loadOneAd(ad);
                            }
                            loadThisAndLoadNext(adQueueGroup, i, adEventListener);
                        }
                    }
                    if (ad.getConfig().adLoadCallbackListener != null) {
                        ad.getConfig().adLoadCallbackListener.onLoadFailed(adError);
                    }
                    if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                        AbstractAdInstanceManager.this.loadPlayListener.onLoadFailed(adError);
                    }
                }
            });
        }
    }

    /**
     * Loads one ad outside any chain: it changes no queue, counts nothing and ignores dealtNext. A
     * blocked ad gets AD_LOAD_EXCEED_LIMIT_TIMES at once on both listeners, and no listener is set
     * on it. The chains call this to reload an ad after a failure or a close, or to preload the
     * next one.
     */
    public final void loadOneAd(Ad ad) {
        if (isLoadIntercepted(ad)) {
            if (ad.getConfig().adLoadCallbackListener != null) {
                ad.getConfig().adLoadCallbackListener.onLoadFailed(new AdError(LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorCode(), LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
            if (this.loadPlayListener != null) {
                this.loadPlayListener.onLoadFailed(new AdError(LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorCode(), LoadError.AD_LOAD_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
            return;
        }
        // Each callback here only forwards the event, first to the config's listener and then to
        // the manager's.
        ad.setLoadListener(new AdLoadListenerAdapter() {
            @Override
            public final void onLoadStart(AdInstanceConfig adInstanceConfig) {
                super.onLoadStart(adInstanceConfig);
                if (adInstanceConfig.adLoadCallbackListener != null) {
                    adInstanceConfig.adLoadCallbackListener.onLoadStart(adInstanceConfig);
                }
                if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                    AbstractAdInstanceManager.this.loadPlayListener.onLoadStart(adInstanceConfig);
                }
            }

            @Override
            public final void onLoadReady(AdInstanceConfig adInstanceConfig) {
                super.onLoadReady(adInstanceConfig);
                if (adInstanceConfig.adLoadCallbackListener != null) {
                    adInstanceConfig.adLoadCallbackListener.onLoadReady(adInstanceConfig);
                }
                if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                    AbstractAdInstanceManager.this.loadPlayListener.onLoadReady(adInstanceConfig);
                }
            }

            @Override
            public final void onLoadFailed(AdError adError) {
                super.onLoadFailed(adError);
                if (ad.getConfig().adLoadCallbackListener != null) {
                    ad.getConfig().adLoadCallbackListener.onLoadFailed(adError);
                }
                if (AbstractAdInstanceManager.this.loadPlayListener != null) {
                    AbstractAdInstanceManager.this.loadPlayListener.onLoadFailed(adError);
                }
            }
        });
    }

    /**
     * Play chain over playQueue. Each step polls one ad and waits for its callbacks; a blocked or
     * failed ad goes straight to the next one. A close raises playCount and either finishes
     * (playCount >= i) or plays the next ad. An empty queue ends the chain with onAdFinished,
     * including when every ad failed.
     */
    private void playThisAndPlayNext(final AdQueueGroup adQueueGroup, final int i, final AdEventListener adEventListener) {
        final BlockingQueue<Ad> blockingQueue = adQueueGroup.playQueue;
        final Ad ad = (Ad) blockingQueue.poll();
        if (ad == null) {
            dispatchAdFinished(adEventListener);
        } else if (isPlayIntercepted(ad)) {
            // The next ad is set up first, then this ad's AD_PLAY_EXCEED_LIMIT_TIMES failure is
            // reported.
            playThisAndPlayNext(adQueueGroup, i, adEventListener);
            if (ad.getConfig().adPlayCallbackListener != null) {
                ad.getConfig().adPlayCallbackListener.onPlayFailed(new AdError(PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorCode(), PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
            if (this.playCallback != null) {
                this.playCallback.onPlayFailed(new AdError(PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorCode(), PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
        } else {
            ad.setPlayListener(new AdPlayListenerAdapter() {
                @Override
                public final void onPlayFailed(AdError adError) {
                    super.onPlayFailed(adError);
                    // A failure does not count toward i, and the next ad starts before the
                    // listeners hear of this failure.
                    playThisAndPlayNext(adQueueGroup, i, adEventListener);
                    if (ad.getConfig().adPlayCallbackListener != null) {
                        ad.getConfig().adPlayCallbackListener.onPlayFailed(adError);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onPlayFailed(adError);
                    }
                }

                @Override
                public final void onPlayStart(AdInstanceConfig adInstanceConfig) {
                    super.onPlayStart(adInstanceConfig);
                    // This ad was already polled, so the peek returns the next ad without removing
                    // it.
                    Ad nextAd = (Ad) blockingQueue.peek();
                    if (nextAd != null && !isLoadIntercepted(ad)) {
                        // Preload hint only while more plays are still needed. Example with i = 1
                        // and playCount 0: a queued next ad is passed to onAdInstanceReady with
                        // this config's preload delay.
                        if (adQueueGroup.playCount < i) {
                            AbstractAdInstanceManager.this.onAdInstanceReady(adInstanceConfig.preLoadNextAdDelayMilliseconds, nextAd);
                        }
                    }
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onPlayStart(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onPlayStart(adInstanceConfig);
                    }
                }

                @Override
                public final void onAlreadyPlaying(AdInstanceConfig adInstanceConfig) {
                    super.onAlreadyPlaying(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onAlreadyPlaying(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onAlreadyPlaying(adInstanceConfig);
                    }
                }

                @Override
                public final void onComplete(AdInstanceConfig adInstanceConfig) {
                    super.onComplete(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onComplete(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onComplete(adInstanceConfig);
                    }
                }

                @Override
                public final void onClick(AdInstanceConfig adInstanceConfig) {
                    super.onClick(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onClick(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onClick(adInstanceConfig);
                    }
                }

                @Override
                public final void onClosed(AdInstanceConfig adInstanceConfig) {
                    super.onClosed(adInstanceConfig);
                    // The close hook runs before counting, so a subclass sees playCount without
                    // this close.
                    onInstanceClosed(ad);
                    // Example with i = 2: the first close takes playCount from 0 to 1, 1 < 2, and
                    // the next ad plays; the second close takes it to 2, and the chain finishes.
                    adQueueGroup.playCount = adQueueGroup.playCount + 1;
                    int playCount = adQueueGroup.playCount;
                    if (playCount >= i) {
                        dispatchAdFinished(adEventListener);
                    } else {
                        playThisAndPlayNext(adQueueGroup, i, adEventListener);
                    }
                    // Reload and preload run after the chain step. When the chain continued,
                    // playThisAndPlayNext has already polled the following ad, so the peek below
                    // returns the ad after that one.
                    if (adInstanceConfig.isPlaySuccessReloadSelf) {
                        loadOneAd(ad);
                    }
                    Ad nextAd = (Ad) blockingQueue.peek();
                    if (nextAd != null) {
                        if (adInstanceConfig.isPlaySuccessPreloadNext) {
                            loadOneAd(nextAd);
                        }
                    }
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onClosed(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onClosed(adInstanceConfig);
                    }
                }
            });
        }
    }

    /**
     * Passes the whole shared queue group to the caller; a null listener is ignored.
     */
    private void dispatchAdFinished(AdEventListener adEventListener) {
        if (adEventListener != null) {
            adEventListener.onAdFinished(this.adQueues);
        }
    }

    /**
     * Only the load chain dispatches this, and only when its queue is empty.
     */
    private void dispatchAdStarted(AdEventListener adEventListener) {
        if (adEventListener != null) {
            adEventListener.onAdStarted(this.adQueues);
        }
    }

    // Returns the first loaded, non-intercepted ad whose provider type is in the list.
    private Ad findReadyAd(BlockingQueue<Ad> blockingQueue, List<Integer> list) {
        // With no allowed provider types no ad counts as playable. The callers then fall back to
        // loading or playing the queue head without a provider filter.
        if (list == null || list.size() == 0) {
            return null;
        }
        // A snapshot copy, so polling here never removes ads from the real queue. Example with
        // list [2] and queue A(type 1, ready), B(type 2, loading), C(type 2, ready): C is
        // returned.
        Queue linkedBlockingQueue = new LinkedBlockingQueue<>();
        linkedBlockingQueue.addAll(blockingQueue);
        int size = linkedBlockingQueue.size();
        for (int i = 0; i < size; i++) {
            Ad ad = (Ad) linkedBlockingQueue.poll();
            if (ad != null && list.contains(ad.getConfig().adProviderType) && ad.getStatus() == EnumAdStatus.AD_STATUS_LOAD_LOAD_READY && !isLoadIntercepted(ad) && !isPlayIntercepted(ad)) {
                return ad;
            }
        }
        return null;
    }

    /**
     * Filters the queue in place and touches no manager state. Example with list [1, 3] and ads of
     * types 1, 2 and 3: the type 2 ad is removed.
     */
    private static void retainAdsByProvider(BlockingQueue<Ad> blockingQueue, List<Integer> list) {
        if (list != null && list.size() != 0) {
            for (Ad ad : blockingQueue) {
                if (!list.contains(ad.getConfig().adProviderType)) {
                    blockingQueue.remove(ad);
                }
            }
        }
    }

    /**
     * Plays one chosen ad outside the queue chains. Each event is forwarded in the order config
     * listener, manager listener, then the supplied adapter. A blocked ad gets
     * AD_PLAY_EXCEED_LIMIT_TIMES on all three at once, and no listener is set on it. The adapter
     * is how loadOneAndPlayOne and playOneAndLoadOne decide what comes next.
     */
    private void playAd(final Ad ad, final AdPlayListenerAdapter adPlayListenerAdapter) {
        if (ad != null) {
            if (isPlayIntercepted(ad)) {
                if (ad.getConfig().adPlayCallbackListener != null) {
                    ad.getConfig().adPlayCallbackListener.onPlayFailed(new AdError(PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorCode(), PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
                }
                if (this.playCallback != null) {
                    this.playCallback.onPlayFailed(new AdError(PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorCode(), PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
                }
                adPlayListenerAdapter.onPlayFailed(new AdError(PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorCode(), PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
                return;
            }
            ad.setPlayListener(new AdPlayListenerAdapter() {
                @Override
                public final void onPlayFailed(AdError adError) {
                    super.onPlayFailed(adError);
                    if (ad.getConfig().adPlayCallbackListener != null) {
                        ad.getConfig().adPlayCallbackListener.onPlayFailed(adError);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onPlayFailed(adError);
                    }
                    if (adPlayListenerAdapter != null) {
                        adPlayListenerAdapter.onPlayFailed(adError);
                    }
                }

                @Override
                public final void onPlayStart(AdInstanceConfig adInstanceConfig) {
                    super.onPlayStart(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onPlayStart(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onPlayStart(adInstanceConfig);
                    }
                    if (adPlayListenerAdapter != null) {
                        adPlayListenerAdapter.onPlayStart(adInstanceConfig);
                    }
                }

                @Override
                public final void onAlreadyPlaying(AdInstanceConfig adInstanceConfig) {
                    super.onAlreadyPlaying(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onAlreadyPlaying(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onAlreadyPlaying(adInstanceConfig);
                    }
                    if (adPlayListenerAdapter != null) {
                        adPlayListenerAdapter.onAlreadyPlaying(adInstanceConfig);
                    }
                }

                @Override
                public final void onClick(AdInstanceConfig adInstanceConfig) {
                    super.onClick(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onClick(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onClick(adInstanceConfig);
                    }
                    if (adPlayListenerAdapter != null) {
                        adPlayListenerAdapter.onClick(adInstanceConfig);
                    }
                }

                @Override
                public final void onComplete(AdInstanceConfig adInstanceConfig) {
                    super.onComplete(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onComplete(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onComplete(adInstanceConfig);
                    }
                    if (adPlayListenerAdapter != null) {
                        adPlayListenerAdapter.onComplete(adInstanceConfig);
                    }
                }

                @Override
                public final void onClosed(AdInstanceConfig adInstanceConfig) {
                    super.onClosed(adInstanceConfig);
                    onInstanceClosed(ad);
                    // The count rises on the manager's own adQueues before the adapter runs, so
                    // the adapter's playCount check already includes this close.
                    AbstractAdInstanceManager.this.adQueues.playCount = AbstractAdInstanceManager.this.adQueues.playCount + 1;
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onClosed(adInstanceConfig);
                    }
                    if (AbstractAdInstanceManager.this.playCallback != null) {
                        AbstractAdInstanceManager.this.playCallback.onClosed(adInstanceConfig);
                    }
                    if (adPlayListenerAdapter != null) {
                        adPlayListenerAdapter.onClosed(adInstanceConfig);
                    }
                }
            });
            return;
        }
        if (!(ad.getConfig() == null || ad.getConfig().adPlayCallbackListener == null)) {
            ad.getConfig().adPlayCallbackListener.onPlayFailed(new AdError(PlayError.AD_DO_NOT_LOADED.getErrorCode(), PlayError.AD_DO_NOT_LOADED.getErrorMsg(), ad.getConfig(), "this adInstanceService can not be null"));
        }
    }

    // Hook: return true to block loading this ad.
    public boolean isLoadIntercepted(Ad ad) {
        // The default blocks nothing. A true result makes the chains skip the ad with a load
        // failure, or a play failure in playOneAndLoadOne, and stops the preload hint in the play
        // callbacks.
        return false;
    }

    // Hook: return true to block playing this ad.
    public boolean isPlayIntercepted(Ad ad) {
        // The default blocks nothing. A true result makes playAd and playThisAndPlayNext report
        // AD_PLAY_EXCEED_LIMIT_TIMES, makes findReadyAd pass over the ad, and makes the load-play
        // chain drop it.
        return false;
    }

    // Hook called while an ad plays, with the next queued ad and the configured preload delay.
    public void onAdInstanceReady(long delayMillis, Ad ad) {
    }

    public boolean isInterceptedForPlay(Ad ad) {
        return false;
    }

    public boolean isPlayLimitExceeded(Ad ad) {
        return false;
    }

    public boolean canReload(Ad ad) {
        return false;
    }

    public boolean canPreload(Ad ad) {
        return false;
    }

    /**
     * This method is static, so the manager is passed in.
     */
    static void playOneAndLoadOne(AbstractAdInstanceManager abstractAdInstanceManager, AdQueueGroup adQueueGroup, int i, AdEventListener adEventListener, List list) {
        // Play half of the load-play chain. A ready, allowed ad is played through playAd with the
        // same adapter as in loadOneAndPlayOne. Otherwise the head is polled and gets a play
        // listener directly, without findReadyAd's provider and status checks. A failure, or a
        // close below i, returns to loadOneAndPlayOne for another load.
        final Ad findReadyAd = abstractAdInstanceManager.findReadyAd(adQueueGroup.loadPlayQueue, list);
        if (findReadyAd != null) {
            abstractAdInstanceManager.playAd(findReadyAd, new AdPlayListenerAdapter() {
                @Override
                public final void onClosed(AdInstanceConfig adInstanceConfig) {
                    super.onClosed(adInstanceConfig);
                    int playCount = adQueueGroup.playCount;
                    if (playCount >= i) {
                        abstractAdInstanceManager.dispatchAdFinished(adEventListener);
                        return;
                    }
                    abstractAdInstanceManager.loadOneAndPlayOne(adQueueGroup, i, adEventListener, list);
                }

                @Override
                public final void onPlayFailed(AdError adError) {
                    super.onPlayFailed(adError);
                    abstractAdInstanceManager.dispatchAdFinished(adEventListener);
                }
            });
            return;
        }
        final BlockingQueue<Ad> blockingQueue = adQueueGroup.loadPlayQueue;
        // Poll here where loadOneAndPlayOne only peeked: once this step runs, the head leaves the
        // queue whatever happens to it.
        final Ad ad = (Ad) blockingQueue.poll();
        if (ad == null) {
            abstractAdInstanceManager.dispatchAdFinished(adEventListener);
        } else if (abstractAdInstanceManager.isLoadIntercepted(ad) || abstractAdInstanceManager.isPlayIntercepted(ad)) {
            // A blocked ad is reported here as a play failure, even when it was isLoadIntercepted
            // that matched.
            abstractAdInstanceManager.loadOneAndPlayOne(adQueueGroup, i, adEventListener, list);
            if (ad.getConfig().adPlayCallbackListener != null) {
                ad.getConfig().adPlayCallbackListener.onPlayFailed(new AdError(PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorCode(), PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
            if (abstractAdInstanceManager.playCallback != null) {
                abstractAdInstanceManager.playCallback.onPlayFailed(new AdError(PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorCode(), PlayError.AD_PLAY_EXCEED_LIMIT_TIMES.getErrorMsg(), ad.getConfig()));
            }
        } else {
            ad.setPlayListener(new AdPlayListenerAdapter() {
                @Override
                public final void onPlayFailed(AdError adError) {
                    super.onPlayFailed(adError);
                    // Here a play failure goes back to loading instead of ending the chain, unlike
                    // the playAd path where a failure ends it.
                    abstractAdInstanceManager.loadOneAndPlayOne(adQueueGroup, i, adEventListener, list);
                    if (ad.getConfig().adPlayCallbackListener != null) {
                        ad.getConfig().adPlayCallbackListener.onPlayFailed(adError);
                    }
                    if (abstractAdInstanceManager.playCallback != null) {
                        abstractAdInstanceManager.playCallback.onPlayFailed(adError);
                    }
                }

                @Override
                public final void onPlayStart(AdInstanceConfig adInstanceConfig) {
                    super.onPlayStart(adInstanceConfig);
                    // The current ad was polled, so the peek returns the next ad without removing
                    // it.
                    Ad nextAd = (Ad) blockingQueue.peek();
                    if (nextAd != null && !abstractAdInstanceManager.isLoadIntercepted(ad)) {
                        if (adQueueGroup.playCount < i) {
                            abstractAdInstanceManager.onAdInstanceReady(adInstanceConfig.preLoadNextAdDelayMilliseconds, nextAd);
                        }
                    }
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onPlayStart(adInstanceConfig);
                    }
                    if (abstractAdInstanceManager.playCallback != null) {
                        abstractAdInstanceManager.playCallback.onPlayStart(adInstanceConfig);
                    }
                }

                @Override
                public final void onClick(AdInstanceConfig adInstanceConfig) {
                    super.onClick(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onClick(adInstanceConfig);
                    }
                    if (abstractAdInstanceManager.playCallback != null) {
                        abstractAdInstanceManager.playCallback.onClick(adInstanceConfig);
                    }
                }

                @Override
                public final void onAlreadyPlaying(AdInstanceConfig adInstanceConfig) {
                    super.onAlreadyPlaying(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onAlreadyPlaying(adInstanceConfig);
                    }
                    if (abstractAdInstanceManager.playCallback != null) {
                        abstractAdInstanceManager.playCallback.onAlreadyPlaying(adInstanceConfig);
                    }
                }

                @Override
                public final void onComplete(AdInstanceConfig adInstanceConfig) {
                    super.onComplete(adInstanceConfig);
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onComplete(adInstanceConfig);
                    }
                    if (abstractAdInstanceManager.playCallback != null) {
                        abstractAdInstanceManager.playCallback.onComplete(adInstanceConfig);
                    }
                }

                @Override
                public final void onClosed(AdInstanceConfig adInstanceConfig) {
                    super.onClosed(adInstanceConfig);
                    // The close hook runs before counting; with i = 1 the first close takes
                    // playCount to at least 1 and the chain finishes.
                    abstractAdInstanceManager.onInstanceClosed(ad);
                    adQueueGroup.playCount++;
                    int playCount = adQueueGroup.playCount;
                    if (playCount >= i) {
                        abstractAdInstanceManager.dispatchAdFinished(adEventListener);
                    } else {
                        abstractAdInstanceManager.loadOneAndPlayOne(adQueueGroup, i, adEventListener, list);
                    }
                    if (adInstanceConfig.isPlaySuccessReloadSelf) {
                        abstractAdInstanceManager.loadOneAd(ad);
                    }
                    // loadOneAndPlayOne only peeks, so when the chain continued, this peek can
                    // return the same ad that the new step is loading.
                    Ad nextAd = (Ad) blockingQueue.peek();
                    if (nextAd != null) {
                        if (adInstanceConfig.isPlaySuccessPreloadNext) {
                            abstractAdInstanceManager.loadOneAd(nextAd);
                        }
                    }
                    if (adInstanceConfig.adPlayCallbackListener != null) {
                        adInstanceConfig.adPlayCallbackListener.onClosed(adInstanceConfig);
                    }
                    if (abstractAdInstanceManager.playCallback != null) {
                        abstractAdInstanceManager.playCallback.onClosed(adInstanceConfig);
                    }
                }
            });
        }
    }
}
