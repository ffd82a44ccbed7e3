/*
 * Adapts an AppNext NativeAd to the shared native-ad data fields, naming the view producer that
 * renders it.
 */
package me.dt.nativeadlibary.ad.data;

import com.appnext.nativeads.NativeAd;

import me.dt.nativeadlibary.ad.OfferType;
import me.dt.nativeadlibary.view.producer.AppNextViewProducer;

/**
 * AppNext平台
 */
public class AppNextNativeAdData extends BaseNativeAdData {
    public AppNextNativeAdData(NativeAd ad) {
        super(ad);
    }

    @Override
    public void doPack() {
        // Copies the ad's title, description, icon, wide image and store-download text into the
        // common fields; offerType is derived from that same text.
        NativeAd ad = getAdData();
        this.title = ad.getAdTitle();
        this.content = ad.getAdDescription();
        this.logoUrl = ad.getIconURL();
        this.bigImgUrl = ad.getWideImageURL();
        this.callToAction = ad.getStoreDownloads();
        this.offerType = OfferType.getOfferType(this.callToAction);
        // Keep this in step with getAdType and the loader's click and impression codes.
        this.adProviderType = 1247;
    }

    @Override
    public NativeAd getAdData() {
        // Assumes originData is the NativeAd given to the constructor.
        return (NativeAd) originData;
    }

    @Override
    public Class getViewProducerClass() {
        return AppNextViewProducer.class;
    }

    @Override
    public String getAdName() {
        return "AppNext";
    }

    @Override
    public int getAdType() {
        return 1247;
    }
}
