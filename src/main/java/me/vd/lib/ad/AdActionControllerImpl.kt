/*
 * Keeps per-position ad rules in one shared map and resets click counting once a day. Callers
 * build configs with the create methods, which store nothing, then hand the whole set to
 * setConfigMap. Later checks and flag changes look positions up in that map. The day check
 * compares the current local date, formatted as year-month-day, with the date last saved in MMKV,
 * so the day boundary holds across process restarts. All state sits in the companion, so every
 * instance of this class shares it.
 */
package me.vd.lib.ad

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.ad.api.AdConfig
import me.vd.lib.ad.api.IAdActionControl
import me.vd.lib.log.glog.GLog

class AdActionControllerImpl : IAdActionControl {

    companion object {
        private var simpleDateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        private var todayStr: String =
            MmkvManager.getInstance().getString(getTodayStrFormatKeyName(), "")

        private var configMap = mutableMapOf<Int, AdConfig>()

        init {
            // On a first run no date is saved yet, so today's date is stored now, and the first
            // check of that day sees no change.
            if (todayStr.isBlank()) {
                val currentDay = simpleDateFormat.format(Date())
                updateTodayStr(currentDay)
            }
        }

        /**
         * Returns false only on the first call after the date changes, because that call also
         * saves the new date; later calls on the same day return true.
         */
        fun checkSameDay(): Boolean {
            val currentDay = simpleDateFormat.format(Date())
            return if (currentDay == todayStr) {
                true
            } else {
                updateTodayStr(currentDay)
                false
            }
        }

        //更新今日日期字符串
        private fun updateTodayStr(todayStr: String) {
            this.todayStr = simpleDateFormat.format(Date())
            MmkvManager.getInstance().put(getTodayStrFormatKeyName(), this.todayStr)
        }

        /**
         *  获取保存今日日期键名
         */
        private fun getTodayStrFormatKeyName(): String {
            return "today_str"
        }

        fun getStopFlagFormatKeyName(adPosition: Int): String {
            // For position 3 this gives stop_flag_3; the click and show keys follow the same
            // pattern with their own prefixes.
            return "stop_flag_$adPosition"
        }

        fun getClickTimesFormatKeyName(adPosition: Int): String {
            return "click_times_$adPosition"
        }

        fun getShowTimesFormatKeyName(adPosition: Int): String {
            return "show_times_$adPosition"
        }

        private fun setConfigMapInner(map: Map<Int, AdConfig>) {
            // The map is cleared first, so positions missing from the new map are no longer found.
            configMap.clear()
            configMap.putAll(map)
        }


        private fun checkClickAdByClickActionInner(adPosition: Int): Boolean {
            val config = getAdConfig(adPosition)
            // A position with no config also ends here, since null is not a ClickAdConfig, and the
            // method reports no ad.
            if (config !is ClickAdConfig) {
                GLog.d("clickConfig type error")
                return false
            }
            // Every position's counters are reset before this click is counted when the day has
            // changed, since only the first click of the day sees the change.
            if (!checkSameDay()) {
                configMap.values.forEach { (it as? AdConfigImpl)?.resetData() }
            }
            return config.addOneClick()
        }

        private fun checkStaticAdCanShow(adPosition: Int): Boolean {
            val config = getAdConfig(adPosition)
            if (config !is StaticAdConfig) {
                GLog.d("StaticAdConfig type error")
                return false
            }
            return config.checkCanShow()
        }

        private fun setClickAdCheckFlagInner(adPosition: Int, stop: Boolean) {
            val config = getAdConfig(adPosition)
            // Positions without a click config are logged and left unchanged.
            if (config !is ClickAdConfig) {
                GLog.d("clickConfig type error")
                return
            }
            config.setStopCheckFlag(stop)
        }

        fun getAdConfig(adPosition: Int): AdConfig? {
            // Null until setConfigMap has supplied a config for this position.
            return configMap[adPosition]
        }
    }

    override fun createClickAdConfig(
        adPosition: Int,
        adShow: Boolean,
        dailyFirstShowClick: Int,
        nextPerClick: Int,
        maxTimes: Int
    ): AdConfig = ClickAdConfig(
        adPosition,
        adShow,
        dailyFirstShowClick,
        nextPerClick,
        maxTimes
    )

    override fun createStaticAdConfig(
        adPosition: Int,
        adShow: Boolean
    ): AdConfig = StaticAdConfig(adPosition, adShow)

    override fun createVideoPlayAdConfig(
        adPosition: Int,
        adShow: Boolean,
        adShowByCount: Int,
        adShowMaxCountPerDay: Int
    ): AdConfig = VideoPlayAdConfig(adPosition, adShow, adShowByCount, adShowMaxCountPerDay)

    override fun setConfigMap(map: Map<Int, Any>) =
        setConfigMapInner(map.filterValues { it is AdConfig }.mapValues { it.value as AdConfig })

    override fun checkClickAdByClickAction(adPosition: Int): Boolean =
        checkClickAdByClickActionInner(adPosition)

    override fun setClickAdCheckFlag(adPosition: Int, stop: Boolean) =
        setClickAdCheckFlagInner(adPosition, stop)

}
