/*
 * Declares setup calls for general ads, interstitial ads per position, and native ads with country
 * and debug settings.
 */
package me.vd.lib.ad.api

import android.app.Activity
import android.content.Context

interface IAdInit {

    fun initAd(activity: Activity?)

    fun initInterstitialAd(activity: Activity?, adPosition: Int)

    fun initNativeAd(context: Context?, countryCode: String?, isDebug: Boolean)
}
