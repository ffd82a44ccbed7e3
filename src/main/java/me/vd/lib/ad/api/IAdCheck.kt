package me.vd.lib.ad.api

interface IAdCheck {
    /**
     * True once the user has watched a rewarded video to its end.
     */
    fun hasPlayAdVideo(): Boolean
}
