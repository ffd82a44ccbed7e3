/*
 * Finds and renders a native ad for a numbered screen position. Both preloadAd and load go through
 * loadFrom. loadFrom walks NativeAdLibManager's loaders by index and calls the abstract
 * Result.onLoaded on the first success. preloadAd's Result stores the ad in the static CACHE,
 * while load's Result builds a view through the ad's own BaseViewProducer and puts it in the
 * container. Because CACHE is static, an ad preloaded through one AdCenterManager can be shown by
 * any other, but only once, since load removes it; every CACHE access runs inside synchronized
 * (CACHE).
 */
package me.dt.nativeadlibary.manager;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import me.dt.nativeadlibary.ad.AdCallbackListener;
import me.dt.nativeadlibary.ad.ErrorMsg;
import me.dt.nativeadlibary.ad.data.BaseNativeAdData;
import me.dt.nativeadlibary.ad.loader.BaseNativeAdLoader;
import me.dt.nativeadlibary.config.NativeAdLibManager;
import me.dt.nativeadlibary.util.L;
import me.dt.nativeadlibary.view.producer.BaseViewProducer;

/**
 * Loads native ads for a screen position: preloadAd keeps one ad per position in a process-wide
 * cache, load shows the cached ad (or loads one) in a container. Networks are tried in the order
 * NativeAdLibManager started them until one fills.
 */
public class AdCenterManager {
    private static final String TAG = "AdCenterManager";
    /**
     * Preloaded ads by position; a load for the position takes its ad out.
     */
    private static final SparseArray<BaseNativeAdData> CACHE = new SparseArray<>();

    public AdCenterManager() {
    }

    /**
     * Preloads with no listener, so the only trace of the result is the CACHE entry for the
     * position.
     */
    public void preloadAd(Activity activity, int position, int adType) {
        preloadAd(activity, position, adType, null);
    }

    /**
     * Loads an ad into the cache for position; listener hears onLoadSuccess(data) or
     * onLoadFailed.
     */
    public void preloadAd(Activity activity, final int position, int adType, final AdCallbackListener listener) {
        // Starts at loader 0; the anonymous Result decides what a success does, and failures reach
        // the listener through Result.onFailed.
        loadFrom(0, new Result(listener) {
            @Override
            void onLoaded(BaseNativeAdData data) {
                // Locked because CACHE is shared by every instance; SparseArray.put replaces, so a
                // second preload for the same position overwrites the first ad.
                synchronized (CACHE) {
                    CACHE.put(position, data);
                }
                if (listener != null) {
                    listener.onLoadSuccess(data);
                }
            }
        });
    }

    /**
     * Shows an ad for position in container: the preloaded one if there is one, else a newly
     * loaded one. listener hears onLoadSuccess(data) when the ad is there and
     * onLoadSuccess(data, view) once it is shown, or onLoadFailed.
     */
    public void load(final Activity activity, int position, final int adType, final ViewGroup container, final AdCallbackListener listener) {
        BaseNativeAdData cached;
        // Get and remove happen under one lock, so two loads for the same position cannot both
        // take the same preloaded ad.
        synchronized (CACHE) {
            cached = CACHE.get(position);
            CACHE.remove(position);
        }
        Result show = new Result(listener) {
            @Override
            void onLoaded(BaseNativeAdData data) {
                if (listener != null) {
                    listener.onLoadSuccess(data);
                }
                // container must not be null: it gives the context when no Activity is passed and
                // it receives the view.
                Context context = activity != null ? activity : container.getContext();
                // produceView answers null on any failure, which is reported as onLoadFailed
                // below.
                View view = produceView(context, data, adType);
                if (view == null) {
                    if (listener != null) {
                        listener.onLoadFailed(new ErrorMsg<>("no view for " + data.getAdName()));
                    }
                    return;
                }
                // Clears earlier content first, so the container only ever holds the newest ad
                // view.
                container.removeAllViews();
                container.addView(view);
                if (listener != null) {
                    listener.onLoadSuccess(data, view);
                }
            }
        };
        // A preloaded ad is shown at once on the calling thread without asking any network;
        // otherwise the loader chain starts at index 0.
        if (cached != null) {
            show.onLoaded(cached);
        } else {
            loadFrom(0, show);
        }
    }

    /**
     * Creates the producer by reflection from the class the ad data names, so every producer needs
     * a public no-argument constructor. Any exception, such as a class that is not a
     * BaseViewProducer or a throw inside produce, is logged through L and turned into null.
     */
    private static View produceView(Context context, BaseNativeAdData data, int adType) {
        try {
            BaseViewProducer producer = (BaseViewProducer) data.getViewProducerClass().newInstance();
            return producer.produce(context, data, adType);
        } catch (Exception e) {
            L.d(TAG, "cannot render " + data.getAdName() + ": " + e);
            return null;
        }
    }

    /**
     * Tries the loader at index and, when it fails, the next one; after the last it reports the
     * last failure.
     */
    private void loadFrom(final int index, final Result result) {
        // getInstance may give null before the library is started; that case, a null loader list
        // and an index past the end all end in the same failure.
        NativeAdLibManager manager = NativeAdLibManager.getInstance();
        final SparseArray<BaseNativeAdLoader> loaders = manager == null ? null : manager.getLoaders();
        if (loaders == null || index >= loaders.size()) {
            result.onFailed(new ErrorMsg<>("no native ad network started"));
            return;
        }
        // Wraps the caller's listener: only onLoadSuccess(adData) and onLoadFailed change the
        // flow, and the other events pass straight through when a listener exists.
        loaders.valueAt(index).load(false, new AdCallbackListener() {
            @Override
            public void onImpression(int adType) {
                if (result.hasListener()) {
                    result.listener.onImpression(adType);
                }
            }

            @Override
            public void onLoadNoCacheFailed(ErrorMsg errorMsg) {
                if (result.hasListener()) {
                    result.listener.onLoadNoCacheFailed(errorMsg);
                }
            }

            @Override
            public void onLoadSuccess(BaseNativeAdData adData, View view) {
                if (result.hasListener()) {
                    result.listener.onLoadSuccess(adData, view);
                }
            }

            @Override
            public void onLoadSuccess(BaseNativeAdData adData) {
                // A success goes to the Result, and no later loader is tried.
                result.onLoaded(adData);
            }

            @Override
            public void onLoadFailed(ErrorMsg errorMsg) {
                // Example: with three loaders, a failure at index 0 tries 1 and a failure at 1
                // tries 2. A failure at 2 reports that loader's errorMsg, and the earlier errors
                // are dropped.
                if (index + 1 < loaders.size()) {
                    loadFrom(index + 1, result);
                } else {
                    result.onFailed(errorMsg);
                }
            }

            @Override
            public void onClick(int adType, boolean actionInstall) {
                if (result.hasListener()) {
                    result.listener.onClick(adType, actionInstall);
                }
            }
        });
    }

    /**
     * Outcome of one request; failures and the network's clicks/impressions go to the caller's
     * listener.
     */
    private abstract static class Result {
        /**
         * May be null; every use checks it first.
         */
        final AdCallbackListener listener;

        Result(AdCallbackListener listener) {
            this.listener = listener;
        }

        abstract void onLoaded(BaseNativeAdData data);

        /**
         * The only path by which failures reach the caller; with no listener they are dropped
         * silently.
         */
        void onFailed(ErrorMsg errorMsg) {
            if (listener != null) {
                listener.onLoadFailed(errorMsg);
            }
        }

        boolean hasListener() {
            return listener != null;
        }
    }
}
