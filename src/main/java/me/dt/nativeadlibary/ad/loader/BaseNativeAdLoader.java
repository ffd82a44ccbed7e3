/*
 * load checks that initialized has run, then runs the subclass's loadDirectly on a shared
 * background thread, on the main thread, or posted to it, as shouldLoadInBackground and the
 * calling thread decide. Subclasses report through onLoadSuccess, which treats a null ad as a
 * failure and packs the ad on the calling thread, or through onLoadFailed. Both deliver to the
 * listener through runOnMain. Every loadDirectly overwrites mAdCallbackListener, so it always
 * names the latest request's listener.
 */
package me.dt.nativeadlibary.ad.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dt.nativeadlibary.ad.AdCallbackListener;
import me.dt.nativeadlibary.ad.ErrorMsg;
import me.dt.nativeadlibary.ad.data.BaseNativeAdData;
import me.dt.nativeadlibary.config.NativeAdConfig;
import me.dt.nativeadlibary.util.L;

/**
 * Loads native ads of one network. Subclasses make the network's request in loadDirectly and
 * report through onLoadSuccess / onLoadFailed; load results always reach the listener on the main
 * thread.
 */
public abstract class BaseNativeAdLoader {
    /**
     * Static, so all loaders share one thread and background loads run one at a time in submission
     * order.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();

    protected boolean mHasInited;
    protected Context mContext;
    protected NativeAdConfig mNativeConfig;
    /**
     * Listener of the latest load; clicks and impressions of shown ads go to it.
     */
    protected AdCallbackListener mAdCallbackListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected BaseNativeAdLoader() {
    }

    /**
     * Whether loadDirectly may run off the main thread.
     */
    protected boolean shouldLoadInBackground() {
        return true;
    }

    public void initialized(Context context, NativeAdConfig config) {
        // Only the application context is kept, so a loader never holds on to an activity.
        mContext = context.getApplicationContext();
        mNativeConfig = config;
    }

    /**
     * The error reported when this network has no ad to give.
     */
    protected abstract ErrorMsg getErrorMsg();

    protected abstract BaseNativeAdData packData(Object adData);

    protected abstract int getAdType();

    protected abstract String getLoaderName();

    /**
     * Starts a request; before initialized it fails at once with getErrorMsg().
     */
    public final void load(final boolean isDownloadType, final AdCallbackListener listener) {
        if (mContext == null || mNativeConfig == null) {
            // This failure also goes through runOnMain, so the listener hears it on the main
            // thread.
            onLoadFailed(isDownloadType, listener, getErrorMsg());
            return;
        }
        Runnable request = new Runnable() {
            @Override
            public void run() {
                loadDirectly(isDownloadType, listener);
            }
        };
        if (shouldLoadInBackground()) {
            BACKGROUND.execute(request);
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            request.run();
        } else {
            mainHandler.post(request);
        }
    }

    /**
     * Subclasses call this first: it makes listener the one that hears clicks and impressions.
     */
    protected void loadDirectly(boolean isDownloadType, AdCallbackListener listener) {
        mAdCallbackListener = listener;
    }

    /**
     * Packs the ad and hands it on; an empty result counts as no fill.
     */
    void onLoadSuccess(final BaseNativeAdData data, final boolean isDownloadType, final AdCallbackListener listener) {
        // Null data, or a data object without its ad, becomes the no-fill error instead of a
        // success.
        if (data == null || data.getAdData() == null) {
            onLoadFailed(isDownloadType, listener, getErrorMsg());
            return;
        }
        // Packing happens before the post, on whatever thread reported success, so the listener
        // gets filled fields.
        data.doPack();
        L.d(getLoaderName(), " onLoadSuccess " + data.getAdName());
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadSuccess(data);
                }
            }
        });
    }

    void onLoadFailed(boolean isDownloadType, final AdCallbackListener listener, final ErrorMsg errorMsg) {
        L.d(getLoaderName(), " onLoadFailed " + errorMsg);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoadFailed(errorMsg);
                }
            }
        });
    }

    private void runOnMain(Runnable runnable) {
        // Runs inline when already on the main thread, with no extra message; otherwise the
        // handler posts it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
