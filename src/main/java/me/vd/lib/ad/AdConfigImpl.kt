package me.vd.lib.ad

import me.vd.lib.ad.api.AdConfig

/**
 * Common part of the position configs: the position and whether ads are shown there at all.
 */
abstract class AdConfigImpl(val adPosition: Int, val adShow: Boolean) : AdConfig {

    /**
     * Clears the per-day state when a new day starts.
     */
    abstract fun resetData()
}
