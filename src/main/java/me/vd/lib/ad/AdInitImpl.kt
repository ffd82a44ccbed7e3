/*
 * Forwards ad initialisation to ADManager and InterstitialAdManager, returning without any call
 * when the given activity or context is null.
 */
package me.vd.lib.ad

import android.app.Activity
import android.content.Context
import com.elrania.adlibrary.ad.strategy.InterstitialAdManager
import me.vd.lib.ad.api.IAdInit

class AdInitImpl : IAdInit {
    override fun initAd(activity: Activity?) {
        ADManager.getInstance().initAD(activity ?: return)
    }

    override fun initNativeAd(context: Context?, countryCode: String?, isDebug: Boolean) {
        ADManager.getInstance().init(context ?: return, countryCode, isDebug)
    }

    override fun initInterstitialAd(activity: Activity?, adPosition: Int) {
        InterstitialAdManager.getInstance().init(activity ?: return, adPosition)
    }
}
