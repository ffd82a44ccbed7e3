/*
 * Starts the ad SDK, logs an open_app event stamped with the current time, then picks one of two
 * ad paths by comparing a persisted count against a per-position limit (default 5). Above the
 * limit it preloads an interstitial; otherwise it preloads a native ad whose callbacks set
 * nativeAdLoaded. After 4000 ms showSplashAd re-reads the same count and limit, then shows the
 * cached interstitial, opens ADActivity if the native ad loaded, or goes to MainActivity. The
 * count is reset to 0 only when the interstitial starts showing; nothing in this code increments
 * it.
 */
package net.veldedor.videodownloaderapp.base

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.elrania.adlibrary.ad.strategy.InterstitialAdManager
import me.dt.libbase.mmkv.MmkvManager
import me.dt.nativeadlibary.ad.AdCallbackListener
import me.dt.nativeadlibary.ad.ErrorMsg
import me.dt.nativeadlibary.ad.data.BaseNativeAdData
import me.vd.lib.ad.ADManager
import me.vd.lib.ad.api.IAdController
import me.vd.lib.ad.api.IAdInit
import me.vd.lib.ad.api.IAdInterstitialAdListener
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.util.ServiceLocator

class SplashActivity : BaseActivity() {

    /**
     * Written only by the preload callbacks and read once, when the delayed check runs; a load
     * finishing after 4000 ms is never seen, and false sends the user home.
     */
    private var nativeAdLoaded = false
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the layout and before either preload below; when no IAdInit service is
        // registered the safe call skips it.
        ServiceLocator.getService(IAdInit::class.java)?.initAd(this)
        setContentView(R.layout.activity_splash)

        val params = mutableMapOf<String, String>().apply {
            put("time", System.currentTimeMillis().toString())
        }
        ServiceLocator.getService(IDataTracker::class.java)?.logEvent("open_app", params)

        val appConfig = MyApplication.getInstance().appConfig
        // A missing position config, splashPageConfig or perStaticAdShowTimes all fall back to 5.
        val appAdInfo = appConfig.ad.getAppAdConfigByPosition(4004)
        val configCount = appAdInfo?.splashPageConfig?.perStaticAdShowTimes ?: 5

        val showNativeAdCount = MmkvManager.getInstance().getInt("KEY_SHOW_NATIVE_AD_COUNT")
        // Strictly greater: with a limit of 5, counts up to 5 take the native branch and 6 or more
        // take the interstitial branch. showSplashAd repeats this test, so both agree unless the
        // stored count or config changes within the 4000 ms.
        if (showNativeAdCount > configCount) {
            GLog.i("v1.0.3 ADLog 预加载插屏广告")
            InterstitialAdManager.getInstance().loadAd(4004)
        } else {
            GLog.i("v1.0.3 ADLog 预加载native广告")
            val adManager = ADManager.getInstance().getAdCenterManager()
            // If getAdCenterManager returns null nothing is preloaded, nativeAdLoaded stays false,
            // and the delayed check goes home.
            adManager?.preloadAd(
                this, 4004,
                4,
                object : AdCallbackListener{
                    // Both failure callbacks clear the flag, so the delayed check treats the
                    // native ad as unavailable.
                    override fun onLoadFailed(errorMsg: ErrorMsg<*>?) {
                        GLog.i("v1.0.3 ADLog onLoadFailed(errorMsg: ErrorMsg<*>?)")

                        nativeAdLoaded = false

                    }

                    override fun onLoadNoCacheFailed(errorMsg: ErrorMsg<*>?) {
                        GLog.i("v1.0.3 ADLog onLoadNoCacheFailed(errorMsg: ErrorMsg<*>?)")

                        nativeAdLoaded = false

                    }

                    // Either success overload sets the flag; the ad data and view are not kept
                    // here.
                    override fun onLoadSuccess(nativeAdData: BaseNativeAdData?) {
                        GLog.i("v1.0.3 ADLog onLoadSuccess(nativeAdData: BaseNativeAdData?)")

                        nativeAdLoaded = true

                    }

                    override fun onLoadSuccess(nativeAdData: BaseNativeAdData?, adView: View?) {
                        GLog.i("v1.0.3 ADLog onLoadSuccess(nativeAdData: BaseNativeAdData?, adView: View?)")

                        nativeAdLoaded = true
                    }

                    // Clicks and impressions need no handling on this screen.
                    override fun onClick(adType: Int, isDownLoadType: Boolean) {
                    }

                    override fun onImpression(adType: Int) {
                    }
                }

            )
        }

        // Waits a fixed 4000 ms whether or not the preload has finished. The handler posts to this
        // thread's looper; onDestroy drops the pending call.
        handler.postDelayed({
            showSplashAd()
        }, 4000)
    }

    /**
     * Recomputes the limit and count instead of reusing the values from onCreate.
     */
    private fun showSplashAd() {
        GLog.i("v1.0.3 ADLog 开始校验广告")
        val appConfig = MyApplication.getInstance().appConfig
        val appAdInfo = appConfig.ad.getAppAdConfigByPosition(4004)
        val configCount = appAdInfo?.splashPageConfig?.perStaticAdShowTimes ?: 5

        val showNativeAdCount = MmkvManager.getInstance().getInt("KEY_SHOW_NATIVE_AD_COUNT")
        GLog.i("v1.0.3 ADLog 已展示假插屏广告的数量 = $showNativeAdCount, 第几次要显示真插屏$configCount")

        if (showNativeAdCount > configCount) {
            val interstitialAdManager = InterstitialAdManager.getInstance()

            // Only an already cached interstitial is shown; if the load from onCreate has not
            // finished within 4000 ms the user goes straight home.
            if (interstitialAdManager.hasCachedAd()) {
                GLog.i("v1.0.3 ADLog 显示启动页真插屏广告")

                val adController = ServiceLocator.getService(IAdController::class.java)
                // Once the ad has shown, a later onAdAllFailed does not navigate, leaving
                // onAdClosed as the only route home and avoiding a second start of MainActivity.
                var isAdClickedOrShown = false
                adController?.loadAndPlayInterstitialAD(4004, object : IAdInterstitialAdListener {
                    override fun onAdShowing() {
                        super.onAdShowing()
                        isAdClickedOrShown = true
                        // Resetting to 0 sends the following launches back to the native branch
                        // until the count exceeds the limit again.
                        MmkvManager.getInstance().put("KEY_SHOW_NATIVE_AD_COUNT", 0)
                    }

                    override fun onAdAllFailed() {
                        super.onAdAllFailed()
                        if (!isAdClickedOrShown) proceedToHome()
                    }

                    override fun onAdClosed() {
                        super.onAdClosed()
                        proceedToHome()
                    }
                })
            } else {
                GLog.i("v1.0.3 ADLog 真插屏广告加载失败，去首页")
                proceedToHome()
            }
        } else {
            if (this.nativeAdLoaded) {
                GLog.i("v1.0.3 ADLog 假插屏广告加载成功，去假插屏广告页")
                // Finishing removes the splash from the back stack, so leaving ADActivity does not
                // return here.
                startActivity(Intent(this@SplashActivity, ADActivity::class.java))
                finish()
            } else {
                GLog.i("v1.0.3 ADLog 假插屏广告加载失败，去首页")
                proceedToHome()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending post, including the delayed showSplashAd, so no
        // navigation happens after the activity is gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * MainActivity is started before finish so the splash screen is not left on the back stack.
     */
    private fun proceedToHome() {
        MainActivity.start(this)
        finish()
    }
}
