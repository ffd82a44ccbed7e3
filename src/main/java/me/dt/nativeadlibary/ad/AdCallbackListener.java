/*
 * Defines the callbacks a loader uses to report ad impressions, clicks, successful loads with or
 * without a view, ordinary failures, and a failure when no cached ad is left.
 */
package me.dt.nativeadlibary.ad;

import android.view.View;

import me.dt.nativeadlibary.ad.data.BaseNativeAdData;

/**
 * 加载广告回调接口
 */
public interface AdCallbackListener {
    /**
     * 重要，展示量（重要）
     */
    void onImpression(int adType);

    /**
     * 加载广告消耗了缓存
     * 需要再去加载一个广告
     */
    void onLoadNoCacheFailed(ErrorMsg errorMsg);

    /**
     * 加载广告成功
     */
    void onLoadSuccess(BaseNativeAdData adData, View view);

    /**
     * Success variant without a rendered view.
     */
    void onLoadSuccess(BaseNativeAdData adData);

    /**
     * 加载广告失败
     */
    void onLoadFailed(ErrorMsg errorMsg);

    /**
     * 广告点击回调
     *
     * @param actionInstall true：安装  false：其他
     */
    void onClick(int adType, boolean actionInstall);
}
