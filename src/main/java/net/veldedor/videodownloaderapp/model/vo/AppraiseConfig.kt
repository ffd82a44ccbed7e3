/*
 * Immutable rating-prompt thresholds with defaults, copyable through the data-class copy().
 */
package net.veldedor.videodownloaderapp.model.vo

data class AppraiseConfig(

    val download: Int = 2,

    val minOpenTime: Int = 3,

    val maxOpenTime: Int = 10,

    val maxShowRateTime: Int = 3, //好评弹框最大展示次数

    val showTimeInterval: Int = 3

)
