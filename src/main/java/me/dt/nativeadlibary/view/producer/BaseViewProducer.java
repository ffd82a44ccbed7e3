package me.dt.nativeadlibary.view.producer;

import android.content.Context;
import android.view.View;

import me.dt.nativeadlibary.ad.data.BaseNativeAdData;

/**
 * Renders the native ads of one network; named by BaseNativeAdData.getViewProducerClass() and
 * created through its public no-arg constructor.
 */
public abstract class BaseViewProducer {

    /**
     * @param viewType the screen's ad style (the adType/adViewType the caller passes)
     */
    public abstract View produce(Context context, BaseNativeAdData adData, int viewType);
}
