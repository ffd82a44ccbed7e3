/*
 * Ad configuration whose show decision rests only on its adShow flag; construction also reads this
 * position's stored click and show counts from MMKV.
 */
package me.vd.lib.ad

import me.dt.libbase.mmkv.MmkvManager

class StaticAdConfig(adPosition: Int, adShow: Boolean) : AdConfigImpl(adPosition, adShow) {

    private var todayClickTimes: Int = MmkvManager.getInstance().getInt(AdActionControllerImpl.getClickTimesFormatKeyName(
        adPosition
    ))
    private var todayShowTimes: Int = MmkvManager.getInstance().getInt(AdActionControllerImpl.getShowTimesFormatKeyName(
        adPosition
    ))

    override fun resetData() {
    }

    fun checkCanShow(): Boolean {
        return adShow
    }
}
