package me.elrania.baseadlibrary.ad.contract;

import me.elrania.baseadlibrary.ad.config.AdInstanceConfig;
import me.elrania.baseadlibrary.exception.data.AdError;

/**
 * Clicks are reported here, not on LoadListener. AbstractAd also routes disabled ads and
 * exceptions thrown while playing to onPlayFailed.
 */
public interface PlayListener {

    /**
     * 播放失败
     *
     * @param adError
     */
    void onPlayFailed(AdError adError);

    /**
     * 广告关闭
     *
     * @param adInstanceConfig
     */
    void onClosed(AdInstanceConfig adInstanceConfig);

    /**
     * 广告被点击
     *
     * @param adInstanceConfig
     */
    void onClick(AdInstanceConfig adInstanceConfig);

    /**
     * 视频广告播放开始
     *
     * @param adInstanceConfig
     */
    void onPlayStart(AdInstanceConfig adInstanceConfig);

    /**
     * 广告片段播放完毕，如视频播放到结束
     *
     * @param adInstanceConfig
     */
    void onComplete(AdInstanceConfig adInstanceConfig);

    /**
     * 广告已经在播放中
     *
     * @param adInstanceConfig
     */
    void onAlreadyPlaying(AdInstanceConfig adInstanceConfig);

}
