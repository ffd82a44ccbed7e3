/*
 * Root app configuration object. Fields marked @SerializedName take those JSON keys, and every
 * field starts non-null with an empty or default value, so keys absent from parsed data keep these
 * defaults.
 */
package net.veldedor.videodownloaderapp.model.vo

import com.google.gson.annotations.SerializedName

import net.veldedor.videodownloaderapp.model.home.HomeWebsiteModel

class AppConfigVO {
    @SerializedName("recommendApp")
    var listRecommendApp: List<HomeWebsiteModel> = ArrayList()

    @SerializedName("familyApp")
    var listFamilyApp: List<HomeWebsiteModel> = ArrayList()

    @SerializedName("tiktokNoWaterMarkEnable")
    var tiktokNoWaterMarkEnable: Boolean = false

    @SerializedName("illustration")
    var illustration: String = ""

    @SerializedName("whatsAppList")
    var whatsAppList: List<String> = ArrayList()

    var appraiseConfig: AppraiseConfig = AppraiseConfig()

    /**
     * Its position lookups and ad switches are handled by AppAdConfig.
     */
    var ad: AppAdConfig = AppAdConfig()

    var adultURLs: List<String> = listOf()

    var importFlowConfig: ImportFlowConfig = ImportFlowConfig()

    var downloadConfig: DownloadConfig = DownloadConfig()
}
