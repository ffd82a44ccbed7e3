/*
 * Stand-in for the AppNext native ads SDK (com.appnext.nativeads / com.appnext.core): only the
 * members the native ad loader calls. No network: a load reports onError(NO_ADS) unless a test has
 * called NativeAd.setFill(title, description, storeDownloads). Callbacks arrive on the main looper.
 */
package com.appnext.nativeads;

public class NativeAdRequest {
    public enum CachingPolicy { NOTHING, STATIC_ONLY, ALL }

    public enum CreativeType { STATIC_ONLY, VIDEO_ONLY, ALL }

    public enum VideoLength { SHORT, LONG }

    public enum VideoQuality { LOW, HIGH }

    CachingPolicy cachingPolicy = CachingPolicy.ALL;
    CreativeType creativeType = CreativeType.ALL;
    VideoLength videoLength = VideoLength.SHORT;
    VideoQuality videoQuality = VideoQuality.LOW;

    public NativeAdRequest setCachingPolicy(CachingPolicy cachingPolicy) {
        this.cachingPolicy = cachingPolicy;
        return this;
    }

    public NativeAdRequest setCreativeType(CreativeType creativeType) {
        this.creativeType = creativeType;
        return this;
    }

    public NativeAdRequest setVideoLength(VideoLength videoLength) {
        this.videoLength = videoLength;
        return this;
    }

    public NativeAdRequest setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
        return this;
    }
}
