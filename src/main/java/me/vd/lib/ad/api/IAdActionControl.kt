package me.vd.lib.ad.api

/**
 * Builds an AdConfig for each ad position and answers the checks for showing ads on a click.
 */
interface IAdActionControl {

    fun createStaticAdConfig(adPosition: Int, adShow: Boolean): AdConfig

    fun createClickAdConfig(adPosition: Int, adShow: Boolean, dailyFirstShowClick: Int, nextPerClick: Int, maxTimes: Int): AdConfig

    fun createVideoPlayAdConfig(adPosition: Int, adShow: Boolean, adShowByCount: Int, adShowMaxCountPerDay: Int): AdConfig

    /**
     * 设置广告配置信息
     * @param map 广告配置; values that are not an AdConfig are left out
     */
    fun setConfigMap(map: Map<Int, Any>)

    fun checkClickAdByClickAction(adPosition: Int): Boolean

    fun setClickAdCheckFlag(adPosition: Int, stop: Boolean)

}
