/*
 * Frame layout that hosts one native ad and fills itself through its own AdCenterManager. Every
 * loadAd takes a fresh request number. Its listener compares that number with requestId before
 * touching hasAd or the outside listener, so a newer loadAd or a destroy silences the older
 * request's callbacks. hasAd together with canRefreshAd decides whether loadAd does anything.
 * onDetachedFromWindow calls destroy unless setAlive(true) was used.
 */
package me.dt.nativeadlibary.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import me.dt.nativeadlibary.ad.AdCallbackListener;
import me.dt.nativeadlibary.ad.ErrorMsg;
import me.dt.nativeadlibary.ad.data.BaseNativeAdData;
import me.dt.nativeadlibary.manager.AdCenterManager;

/**
 * A native ad slot in a layout: setPlacement (screen position) and setAdViewType (style), then
 * loadAd() shows an ad inside this view. Results go to the listener set last.
 */
public class NativeAdBannerView extends FrameLayout {
    /**
     * One manager per view, but the preload cache it reads is the static one shared by all
     * managers.
     */
    private final AdCenterManager adCenterManager = new AdCenterManager();
    private int adViewType;
    private int placement;
    /**
     * Defaults to true, so every loadAd replaces the shown ad until canRefreshAd(false) is called.
     */
    private boolean canRefresh = true;
    /**
     * A view that is not alive is destroyed when it leaves the window.
     */
    private boolean alive;
    /**
     * Set only when the newest request has put a view in place; cleared by destroy.
     */
    private boolean hasAd;
    private AdCallbackListener adCallbackListener;
    /**
     * Raised by every loadAd and destroy, so results of an older request are dropped.
     */
    private int requestId;

    public NativeAdBannerView(Context context) {
        super(context);
    }

    public NativeAdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdViewType(int adViewType) {
        this.adViewType = adViewType;
    }

    public void setPlacement(int placement) {
        this.placement = placement;
    }

    /**
     * With false, loadAd keeps an ad that is already shown instead of loading another.
     */
    public void canRefreshAd(boolean canRefresh) {
        this.canRefresh = canRefresh;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAdCallbackListener(AdCallbackListener adCallbackListener) {
        this.adCallbackListener = adCallbackListener;
    }

    public void loadAd() {
        // Example: once an ad is shown and canRefreshAd(false) was called, a second loadAd returns
        // here without using a request number.
        if (hasAd && !canRefresh) {
            return;
        }
        // Pre-increment gives this request its own number, which the listener below keeps for
        // later comparison.
        final int request = ++requestId;
        // findActivity may give null, and AdCenterManager then takes the context from this view;
        // this view is the container, so its children are replaced.
        adCenterManager.load(findActivity(getContext()), placement, adViewType, this, new AdCallbackListener() {
            // A callback is current only if no later loadAd or destroy ran and a listener is set.
            // The listener is read at callback time, so setting a new one mid-load redirects the
            // results.
            private boolean current() {
                return request == requestId && adCallbackListener != null;
            }

            @Override
            public void onImpression(int adType) {
                if (current()) {
                    adCallbackListener.onImpression(adType);
                }
            }

            @Override
            public void onLoadNoCacheFailed(ErrorMsg errorMsg) {
                if (current()) {
                    adCallbackListener.onLoadNoCacheFailed(errorMsg);
                }
            }

            @Override
            public void onLoadSuccess(BaseNativeAdData adData, View view) {
                // hasAd depends only on the request being the newest, not on whether an outside
                // listener is set.
                if (request == requestId) {
                    hasAd = true;
                }
                if (current()) {
                    adCallbackListener.onLoadSuccess(adData, view);
                }
            }

            @Override
            public void onLoadSuccess(BaseNativeAdData adData) {
                if (current()) {
                    adCallbackListener.onLoadSuccess(adData);
                }
            }

            @Override
            public void onLoadFailed(ErrorMsg errorMsg) {
                if (current()) {
                    adCallbackListener.onLoadFailed(errorMsg);
                }
            }

            @Override
            public void onClick(int adType, boolean actionInstall) {
                if (current()) {
                    adCallbackListener.onClick(adType, actionInstall);
                }
            }
        });
    }

    /**
     * Removes the shown ad and drops the results of pending loads and the listener.
     */
    public void destroy() {
        // Raising requestId makes every pending callback stale, so late callbacks neither report
        // nor set hasAd.
        requestId++;
        hasAd = false;
        adCallbackListener = null;
        removeAllViews();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With setAlive(true) the ad and listener survive detaching; otherwise detaching clears
        // both.
        if (!alive) {
            destroy();
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found. Returns null when the chain ends
     * without one, as it does for an application context.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
