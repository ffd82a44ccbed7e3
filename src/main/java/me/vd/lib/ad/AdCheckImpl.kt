/*
 * Reports whether the MMKV flag marks an ad video as played, defaulting to false.
 */
package me.vd.lib.ad

import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.ad.api.IAdCheck

class AdCheckImpl : IAdCheck {

    override fun hasPlayAdVideo(): Boolean {

        return MmkvManager.getInstance().getBoolean("KEY_AD_HAS_PLAY_VIDEO_AD",false)
    }
}
