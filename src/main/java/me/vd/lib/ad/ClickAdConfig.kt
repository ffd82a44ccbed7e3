/*
 * Keeps a per-position click counter that decides whether a click should show an ad. Its click
 * count, show count and stop flag are mirrored in MmkvManager under keys built by
 * AdActionControllerImpl from adPosition. The init block loads all three from storage, addOneClick
 * updates and saves them, and resetData clears them for a new day. While the stop flag is set,
 * clicks show an ad without being counted.
 */
package me.vd.lib.ad

import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.log.glog.GLog

class ClickAdConfig(
    adPosition: Int, adShow: Boolean, private val dailyFirstShowClick: Int,
    private val nextPerClick: Int, private val maxTimes: Int
) :
    AdConfigImpl(adPosition, adShow) {
    private var todayClickTimes = 0
    private var todayShowTimes = 0

    private var stopFlag: Boolean
    /**
     * Storage is written only when the value actually changes.
     */
    fun setStopCheckFlag(stop: Boolean) {
        if (stopFlag != stop) {
            stopFlag = stop
            MmkvManager.getInstance().put(AdActionControllerImpl.getStopFlagFormatKeyName(adPosition), stop)
        }
    }

    override fun resetData() {
        todayClickTimes = 0
        todayShowTimes = 0
        MmkvManager.getInstance().put(AdActionControllerImpl.getClickTimesFormatKeyName(adPosition), todayClickTimes)
        MmkvManager.getInstance().put(AdActionControllerImpl.getShowTimesFormatKeyName(adPosition), todayShowTimes)
        setStopCheckFlag(false)
    }

    init {
        stopFlag = MmkvManager.getInstance()
            .getBoolean(AdActionControllerImpl.getStopFlagFormatKeyName(adPosition), false)
        todayClickTimes =
            MmkvManager.getInstance().getInt(AdActionControllerImpl.getClickTimesFormatKeyName(adPosition))
        todayShowTimes =
            MmkvManager.getInstance().getInt(AdActionControllerImpl.getShowTimesFormatKeyName(adPosition))

    }

    /**
     * 点击一次
     * @return true 应该继续显示  false 不应该显示广告
     */
    fun addOneClick(): Boolean {
        GLog.i("v1.0.3 ADLog adShow = $adShow")
        if (!adShow) {
            return false
        }
        GLog.i("v1.0.3 ADLog checkStop = ${checkStop()}")
        if (checkStop()) {
            GLog.d("stop check click")
            return true
        } //停止检查时直接显示，不再记录点击次数
        // The click is saved before canShow, so a click that shows nothing still counts toward the
        // next show point.
        todayClickTimes++
        GLog.d("clickTimes = $todayClickTimes")
        MmkvManager.getInstance()
            .put(AdActionControllerImpl.getClickTimesFormatKeyName(adPosition), todayClickTimes)
        GLog.i("v1.0.3 ADLog canShow = ${canShow()}")
        if (canShow()) {
            todayShowTimes++
            MmkvManager.getInstance()
                .put(AdActionControllerImpl.getShowTimesFormatKeyName(adPosition), todayShowTimes)
            return true
        }
        return false
    }

    private fun checkStop(): Boolean {
        return stopFlag
    }

    private fun canShow(): Boolean {
        GLog.i("v1.0.3 ADLog 今天展示次数${todayShowTimes}" + ",最多次数${maxTimes},今天点击次数${todayClickTimes},今天首次点击次数${dailyFirstShowClick},间隔次数${nextPerClick}")
        // With dailyFirstShowClick 2, nextPerClick 3 and maxTimes 2, clicks 2 and 5 show, and
        // click 8 does not because two shows were already made. nextPerClick 0 throws
        // ArithmeticException once clicks reach dailyFirstShowClick while shows are under
        // maxTimes.
        return if (todayShowTimes < maxTimes && todayClickTimes >= dailyFirstShowClick && (todayClickTimes - dailyFirstShowClick) % nextPerClick == 0) {
            true
        } else {
            false
        }
    }
}
