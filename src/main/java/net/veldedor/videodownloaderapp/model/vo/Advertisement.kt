/*
 * Base ad settings holder; AppAdConfig extends it with an empty home ad type.
 */
package net.veldedor.videodownloaderapp.model.vo

open class Advertisement(
    //home页广告类型
    val homeAdType: String,

    //是否显示Tiktok解析广告
    val isShowTiktokParseAd: Boolean = true,

    //Tiktok解析广告展示时间
    val tiktokParseAdShowTime: Int = 3000
)
