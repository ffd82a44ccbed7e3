/*
 * The display fields start empty and are filled only by doPack, which BaseNativeAdLoader calls
 * after checking that getAdData is not null. originData is fixed at construction, and the other
 * fields stay open for packing.
 */
package me.dt.nativeadlibary.ad.data;

/**
 * One loaded native ad: the network's own ad object plus the texts and image URLs doPack takes
 * from it for display.
 */
public abstract class BaseNativeAdData {
    public final Object originData;
    public String title;
    public String content;
    public String logoUrl;
    public String bigImgUrl;
    public String callToAction;
    /**
     * One of the OfferType constants.
     */
    public int offerType;
    /**
     * Provider type code of the network that loaded this ad.
     */
    public int adProviderType;

    public BaseNativeAdData(Object originData) {
        this.originData = originData;
    }

    /**
     * Copies the display fields out of originData.
     */
    public abstract void doPack();

    public abstract Object getAdData();

    /**
     * The BaseViewProducer subclass that renders this network's ads.
     */
    public abstract Class getViewProducerClass();

    public abstract String getAdName();

    public abstract int getAdType();
}
