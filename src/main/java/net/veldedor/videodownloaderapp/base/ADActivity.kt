/*
 * Shows a full-screen native ad at startup and then opens MainActivity. onCreate starts a
 * one-second IntervalTimer and loads the ad into the banner view. The timer listener first reveals
 * the skip label and later navigates on its own, using limits from the placement's
 * splashPageConfig. Tapping the skip label navigates at once, and a stored counter records
 * successful ad loads.
 */
package net.veldedor.videodownloaderapp.base

import android.os.Bundle
import android.view.View
import android.widget.TextView
import me.dt.libbase.mmkv.MmkvManager
import me.dt.nativeadlibary.ad.AdCallbackListener
import me.dt.nativeadlibary.ad.ErrorMsg
import me.dt.nativeadlibary.ad.data.BaseNativeAdData
import me.dt.nativeadlibary.view.NativeAdBannerView
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.vo.AppAdConfig
import net.veldedor.videodownloaderapp.other.IntervalTimer

class ADActivity : BaseActivity() {
    private val countDownTimer = IntervalTimer(1000)

    /**
     * Placement settings are read once at construction; null leaves the listener on its defaults.
     */
    private val adConfig: AppAdConfig.AdConfigsBean?

    init {
        MyApplication.getInstance()
        adConfig = MyApplication.getAppConfig().ad.getAppAdConfigByPosition(4004)
    }

    private val countDownListener =
        object : IntervalTimer.TickListener {
            override fun onTick(millisUntilFinished: Long?) {
                val showSkipTime = adConfig?.splashPageConfig?.showSkipTime ?: 2
                val maxStaticShowTime = adConfig?.splashPageConfig?.maxStaticShowTime ?: 5

                // Ticks are matched by exact equality. With the defaults of 2 and 5, the skip
                // label appears on the tick reporting 2000 and navigation happens on the tick
                // reporting 5000. If both settings are equal, only the first branch runs and the
                // timer never navigates.
                if(millisUntilFinished==showSkipTime*1000L){
                    val tvSkip = findViewById<TextView>(R.id.tvSkip)
                    tvSkip.visibility=View.VISIBLE
                } else if (millisUntilFinished == maxStaticShowTime*1000L) {
                    navigateToMain(this@ADActivity)
                }
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad)

        val tvSkip = findViewById<TextView>(R.id.tvSkip)
        tvSkip.setOnClickListener {
            navigateToMain(this)
        }

        // Read before the load starts; the callback increments this local copy and writes it back,
        // so only a successful load changes the stored count.
        var count =
            MmkvManager.getInstance().getInt("KEY_SHOW_NATIVE_AD_COUNT")
        GLog.i("v1.0.3 ADLog 显示启动页假插屏广告")

        countDownTimer.start(countDownListener)

        // Configured before loadAd; the placement matches the one used for adConfig, and
        // refreshing is turned off.
        findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setAdViewType(4)
        findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setPlacement(
            4004
        )
        findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).canRefreshAd(false)
        findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setAlive(true)
        findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setAdCallbackListener(object :
            AdCallbackListener {
            override fun onLoadNoCacheFailed(errorMsg: ErrorMsg<*>) {

            }

            // Only this single-argument overload updates the counter.
            override fun onLoadSuccess(nativeAdData: BaseNativeAdData) {
                count++
                MmkvManager.getInstance().put("KEY_SHOW_NATIVE_AD_COUNT", count)

            }

            override fun onLoadSuccess(nativeAdData: BaseNativeAdData, adView: View) {
            }

            override fun onLoadFailed(errorMsg: ErrorMsg<*>) {
            }

            override fun onImpression(platform: Int) {
            }

            override fun onClick(platform: Int, isDownLoadType: Boolean) {
            }
        })
        findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).loadAd()
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.stop()
    }


    companion object {
        /**
         * Finishing after starting MainActivity takes this screen off the back stack, so Back does
         * not return to the ad; both the skip tap and the timer call this.
         */
        private fun navigateToMain(fromActivity: ADActivity) {
            MainActivity.start(fromActivity)
            fromActivity.finish()
        }


    }
}
