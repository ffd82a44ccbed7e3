/*
 * Holds the ad configuration in Gson-mapped fields and answers whether an ad position may show.
 * Lookups scan adConfigs in order and stop at the first entry whose adPosition matches, so a
 * duplicate position is shadowed by the earlier one. checkShowAdByPosition uses that position's
 * own switch. For click-type positions it also requires checkAllAdSwitch, which checks stored
 * download and open counts against popUpAdMainConfig's new-user limits and global switch. A
 * missing list or an unmatched position defaults to showing the ad.
 */
package net.veldedor.videodownloaderapp.model.vo

import com.google.gson.annotations.SerializedName

import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.log.glog.GLog

/**
 * 广告配置
 */
class AppAdConfig : Advertisement("") {

    var adConfigs: List<AdConfigsBean>? = null
    var popUpAdMainConfig: PopUpAdMainConfigBean? = null


    /**
     * Top-level popup settings; isShowAd comes from the JSON key showAd and acts as the global
     * switch in checkAllAdSwitch.
     */
    class PopUpAdMainConfigBean {
        //广告总开关： true :显示   false: 不显示
        @SerializedName("showAd")
        var isShowAd = false
        var newUserConfig: NewUserConfigBean? = null

        /**
         * A user counts as new, and gets no click ads, only while both stored counts stay below
         * these values; reaching either one ends that.
         */
        class NewUserConfigBean { //新用户打开次数
            var openTimes = 0

            //新用户下载次数
            var downloadTimes = 0
        }
    }

    class AdConfigsBean {
        //广告位置id
        var adPosition = 0

        //广告位置类型 1:静态广告  2:点击广告
        var adPositionType = 0

        //广告位置名称
        var adPositionName: String? = null

        //广告开关： true :显示  false: 不显示
        @SerializedName("showAd")
        var isShowAd = false
        var homePageRecommentBottomConfig: HomePageRecommentBottomConfigBean? = null

        //点击广告位置配置项目
        var clickAdConfig: ClickAdConfigBean? = null
        var tiktokVideoParseConfigBean: TiktokVideoParseConfigBean? = null
        var tiktokNoWatermarkDownloadConfig: TiktokNoWatermarkDownloadConfigBean? = null

        //tiktok无水印按广告天数控制下载功能
        var tiktokWaterMarkDownloadConfig: TiktokWaterMarkDownloadConfigBean? = null

        var splashPageConfig: SplashPageConfigBean? = null

        class HomePageRecommentBottomConfigBean {
            var appAdInfo: AppAdInfoBean? = null

            class AppAdInfoBean {
                var appName: String? = null
            }
        }

        class ClickAdConfigBean {
            //单个广告位每日首次展示时点击次数
            var dailyFirstShowClickTimes = 0

            //单个广告位每次展示时点击次数
            var perShowClickTime = 0

            //单个广告位最大展示时间
            var maxShowTime = 0
        }

        class TiktokVideoParseConfigBean {
            //加载时间
            var tiktokLoadingTime = 0
        }

        class TiktokNoWatermarkDownloadConfigBean {
            var perStaticAdShowTimes = 0
        }

        //splash广告位配置项
        class SplashPageConfigBean {
            var osplashShowTime = 0

            //静态广告最大显示次数
            var maxStaticShowTime = 0

            var perStaticAdShowTimes = 0

            var showSkipTime = 0
        }

        class TiktokWaterMarkDownloadConfigBean {
            //展示广告之后 多少日内可以无限制下载无水印视频
            var tiktokNoWaterMarkDownloadWithAdDays = 0
        }
    }

    /**
     * Free days come from position 4001's watermark config, or 1 when that position or its config
     * is absent; a configured 0 is returned as is.
     */
    fun getNoWaterTiktokDownloadFreeDays(): Int {
        val appAdConfig = getAppAdConfigByPosition(4001)
        if (appAdConfig != null && appAdConfig.tiktokWaterMarkDownloadConfig != null) {
            return appAdConfig.tiktokWaterMarkDownloadConfig!!.tiktokNoWaterMarkDownloadWithAdDays
        }
        return 1
    }

    /**
     * 根据广告位置查询配置
     * @param adPosition 广告编号
     * @return 配置信息，没有则为 null
     */
    fun getAppAdConfigByPosition(adPosition: Int): AdConfigsBean? {
        // Returns the first match; with no list or no match the result is null.
        adConfigs?.forEach {
            if (it.adPosition == adPosition) {
                return it
            }
        }
        return null
    }

    /**
     * 根据将要启动的广告位置查询广告是否允许展示
     * @param adPosition 广告位置
     * @return 是否允许展示广告
     */
    fun checkShowAdByPosition(adPosition: Int): Boolean {
        adConfigs?.forEach {
            if (it.adPosition == adPosition) {
                GLog.i("v1.0.3 ADLog " + adPosition + "的广告开关是否打开:" + it.isShowAd)
                // Click positions also need the global checks. For example, with isShowAd true but
                // 1 download under a limit of 3 and opens under their limit, the result is false.
                // Static and other types use only their own switch.
                if (isClickAd(it.adPositionType)) {
                    return checkAllAdSwitch() && it.isShowAd
                } else {
                    return it.isShowAd
                }
            }
        }

        GLog.i("v1.0.3 ADLog 没找到" + adPosition + "广告配置信息")
        return true
    }

    /**
     * 检查新用户配置和广告总开关
     * @return 是否继续打开广告
     */
    private fun checkAllAdSwitch(): Boolean {
        // Counts are read through MmkvManager under these keys and only compared here, never
        // changed.
        val count = MmkvManager.getInstance().getInt("KEY_DOWNLOAD_COUNT")
        val openCount = MmkvManager.getInstance().getInt("KEY_OPEN_TIME")
        //检查新人功能
        if (popUpAdMainConfig?.newUserConfig != null && count < popUpAdMainConfig?.newUserConfig!!.downloadTimes && openCount < popUpAdMainConfig?.newUserConfig!!.openTimes) {
            GLog.i("v1.0.3 ADLog 新用户不显示广告")
            return false
        }

        GLog.i("v1.0.3 ADLog 总开关是否打开:" + (popUpAdMainConfig?.isShowAd ?: true))
        // With no popup config, the global switch defaults to true.
        return popUpAdMainConfig?.isShowAd ?: true
    }

    companion object {

        // 1静态广告位置类型
        private const val AD_POSITION_TYPE_STATIC = 1

        // 2点击广告位置类型
        private const val AD_POSITION_TYPE_CLICK = 2

        /**
         * 检查该广告位置是否为点击广告位置类型
         * @param adPositionType 广告位置类型
         */
        fun isClickAd(adPositionType: Int): Boolean {
            // Types other than 1 and 2 are neither click nor static, so they skip the global
            // checks.
            return adPositionType == AD_POSITION_TYPE_CLICK
        }

        /**
         * 检查该广告是否为静态广告位置
         */
        fun isStaticAd(adPositionType: Int): Boolean {
            return adPositionType == AD_POSITION_TYPE_STATIC
        }
    }
}
