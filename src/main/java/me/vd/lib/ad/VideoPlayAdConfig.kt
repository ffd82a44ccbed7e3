/*
 * Ad configuration for video playback that adds a play-count interval and a daily display cap to
 * the base position and show flag.
 */
package me.vd.lib.ad

class VideoPlayAdConfig(
    adPosition: Int,
    adShow: Boolean,
    adShowByCount: Int,
    adShowMaxCountPerDay: Int
) : AdConfigImpl(adPosition, adShow) {

    var adShowByCount: Int //视频播放adShowByCount次之后，展示一次广告
    var adShowMaxCountPerDay: Int //每天展示的最大次数

    init {
        this.adShowByCount = adShowByCount
        this.adShowMaxCountPerDay = adShowMaxCountPerDay
    }

    override fun resetData() {
    }
}
