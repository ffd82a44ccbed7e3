/*
 * Requests one AppNext native ad per loadDirectly call, using the context and key saved by
 * initialized. The SDK listener wraps a loaded ad with packData and hands it to the base
 * onLoadSuccess, or passes a failure to onLoadFailed, each time with the isDownloadType flag and
 * callback of that call. Clicks and impressions go instead to the mAdCallbackListener field,
 * tagged with the same type code that getAdType returns.
 */
package me.dt.nativeadlibary.ad.loader;

import android.content.Context;

import com.appnext.core.AppnextAdCreativeType;
import com.appnext.core.AppnextError;
import com.appnext.nativeads.NativeAd;
import com.appnext.nativeads.NativeAdListener;
import com.appnext.nativeads.NativeAdRequest;

import me.dt.nativeadlibary.ad.AdCallbackListener;
import me.dt.nativeadlibary.ad.ErrorMsg;
import me.dt.nativeadlibary.ad.data.AppNextNativeAdData;
import me.dt.nativeadlibary.config.NativeAdConfig;
import me.dt.nativeadlibary.util.L;
import me.dt.nativeadlibary.util.ToolsForAd;

/**
 * AppNext
 */
public class AppNextNativeAdLoader extends BaseNativeAdLoader {

    private AppNextNativeAdLoader() {
    }

    @Override
    protected boolean shouldLoadInBackground() {
        return false;
    }

    @Override
    public void initialized(Context context, NativeAdConfig config) {
        // Runs base setup only once, so a later call with a different config is ignored.
        if (!mHasInited) {
            super.initialized(context, config);
            mHasInited = true;
        }
    }

    @Override
    protected ErrorMsg getErrorMsg() {
        return new ErrorMsg<>("AppNext no ad cache");
    }

    @Override
    protected void loadDirectly(final boolean isDownloadType, final AdCallbackListener adCallbackListener) {
        L.d(getLoaderName(), " loadDirectly");
        super.loadDirectly(isDownloadType, adCallbackListener);
        // Reads mContext and the config key, so initialized must have run before any load.
        NativeAd nativeAd = new NativeAd(mContext, mNativeConfig.key);
        nativeAd.setPrivacyPolicyColor(0);
        nativeAd.setAdListener(new NativeAdListener() {

            @Override
            public void onAdLoaded(NativeAd unifiedNativeAd, AppnextAdCreativeType creativeType) {
                super.onAdLoaded(unifiedNativeAd, creativeType);
                // The null check only guards logging; a null ad is still passed to packData and
                // reported as a success.
                if (unifiedNativeAd != null) {
                    L.d(getLoaderName(), " getHeadline = " + unifiedNativeAd.getAdTitle());
                    L.d(getLoaderName(), " call to action  = " + unifiedNativeAd.getStoreDownloads());
                } else {
                    L.d(getLoaderName(), " unifiedNativeAd = null");
                }
                // Uses the flag and callback captured from this call, not the field.
                onLoadSuccess(packData(unifiedNativeAd), isDownloadType, adCallbackListener);
            }

            @Override
            public void onAdClicked(NativeAd ad) {
                super.onAdClicked(ad);
                if (mAdCallbackListener != null) {
                    // The install flag is true when the store-download text, the same text used as
                    // the ad's call to action, contains install words.
                    mAdCallbackListener.onClick(1247, ToolsForAd.containInstallWords(ad.getStoreDownloads()));
                    L.d(getLoaderName(), " onAdClicked appnext");
                }
            }

            @Override
            public void adImpression(NativeAd ad) {
                super.adImpression(ad);
                if (mAdCallbackListener != null) {
                    // Reports the same type code as getAdType.
                    mAdCallbackListener.onImpression(1247);
                    L.d(getLoaderName(), " impression appnext");
                }
            }

            @Override
            public void onError(NativeAd appnextAd, AppnextError appnextAdError) {
                super.onError(appnextAd, appnextAdError);
                L.d(getLoaderName(), " onAdFailedToLoad:" + appnextAdError.getErrorMessage());
                // The SDK error text is wrapped into an ErrorMsg and sent with this call's flag
                // and callback.
                onLoadFailed(isDownloadType, adCallbackListener, new ErrorMsg<>("errorCode : " + appnextAdError.getErrorMessage()));
            }
        });
        nativeAd.setPrivacyPolicyColor(0);
        nativeAd.setPrivacyPolicyPosition(0);
        // Caches all assets, allows every creative type and asks for short, high-quality video;
        // the result arrives through the listener set above.
        nativeAd.loadAd(new NativeAdRequest().setCachingPolicy(NativeAdRequest.CachingPolicy.ALL)
                .setCreativeType(NativeAdRequest.CreativeType.ALL)
                .setVideoLength(NativeAdRequest.VideoLength.SHORT)
                .setVideoQuality(NativeAdRequest.VideoQuality.HIGH));
    }

    @Override
    protected AppNextNativeAdData packData(Object adData) {
        // adData must be a NativeAd or null, otherwise the cast throws ClassCastException.
        return new AppNextNativeAdData((NativeAd) adData);
    }

    @Override
    protected int getAdType() {
        return 1247;
    }

    @Override
    protected String getLoaderName() {
        return "AppNextNativeAdLoader";
    }

}
