package me.vd.lib.ad.api

/**
 * Outcome of an ad request made for a user action.
 */
interface IAdCallback {
    /** The rules say no ad for this action. */
    fun notShowAd()

    fun onShowAdSuccess()

    fun onShowAdFailed()

    fun onAdClose()
}
