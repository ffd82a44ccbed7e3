/*
 * Wraps the ad libraries behind one process-wide instance. init starts the native ad library and
 * creates the AdCenterManager that every native preload and load call goes through. initAD then
 * wires the video and interstitial managers to one shared ADListener and starts their first loads.
 * Native calls are silently skipped until init has run, because adCenterManager is still null.
 * showMsg can only toast through the Application stored by initAD, so debug toasts need initAD,
 * not just init.
 */
package me.vd.lib.ad

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.elrania.adlibrary.ad.strategy.InterstitialAdManager
import com.elrania.adlibrary.ad.strategy.VideoAdManager
import me.dt.nativeadlibary.ad.AdCallbackListener
import me.dt.nativeadlibary.ad.ErrorMsg
import me.dt.nativeadlibary.ad.data.BaseNativeAdData
import me.dt.nativeadlibary.config.NativeAdLibManager
import me.dt.nativeadlibary.manager.AdCenterManager
import me.vd.lib.ad.listener.ADListener
import me.vd.lib.log.glog.GLog
import java.lang.ref.WeakReference

class ADManager {

    companion object {
        /**
         * Built on the first getInstance call under a lock, so callers racing on that first call
         * all get the same instance.
         */
        private val holder: ADManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ADManager() }

        @JvmStatic
        fun getInstance(): ADManager = holder
    }

    var isDebug = false

    private var adCenterManager : AdCenterManager? = null

    fun getAdCenterManager() = adCenterManager

    /**
     * Weak, so holding it here does not keep the Application from being collected; only initAD
     * sets it.
     */
    var application : WeakReference<Application>? = null

    private val adListener = ADListener()

    /**
     * 初始化广告配置信息
     */
    fun init(context: Context, countryCode : String? ,isDebug : Boolean) {
        this.isDebug = isDebug
        // The library receives the Application rather than the passed context, so it is not tied
        // to the lifetime of an activity.
        NativeAdLibManager.Builder(context.applicationContext as Application)
            .setCountryCode(countryCode)
            .setDebug(isDebug)
            .start()
        adCenterManager = AdCenterManager()
    }

    fun initAD(activity : Activity) {
        application = WeakReference(activity.application)
        VideoAdManager.getInstance().init(activity)
        VideoAdManager.getInstance().setAdListener(adListener)
        // Runs after setAdListener, so the shared listener is in place before any cached playback
        // starts.
        VideoAdManager.getInstance().playCachedVideo()
        InterstitialAdManager.getInstance().init(activity, 0)
        InterstitialAdManager.getInstance().setAdListener(adListener)
        // Starts loading position 0 ahead of time, the same value the interstitial manager was
        // initialized with.
        InterstitialAdManager.getInstance().loadAd(0)
    }

    fun preloadNativeAd(activity : Activity ,adPosition: Int,adType : Int){
        adCenterManager?.preloadAd(activity,adPosition,adType)
    }

    fun loadNativeAd(activity: Activity, adPosition: Int, adType: Int, viewGroup: ViewGroup){
        // The callbacks below only log, so the caller gets no success or failure signal from this
        // method.
        adCenterManager?.load(activity,adPosition,adType,viewGroup,object :
            AdCallbackListener {

            override fun onImpression(adType: Int) {
                //广告展示回调
                GLog.i("onImpression()")
            }

            override fun onClick(adType: Int, isDownLoadType: Boolean) {
                //广告点击回调
                GLog.i("onClick()")
            }

            override fun onLoadSuccess(nativeAdData: BaseNativeAdData) {
                //广告预加载成功回调
                GLog.i("onLoadSuccess()")
            }

            override fun onLoadNoCacheFailed(errorMsg: ErrorMsg<*>) {
                GLog.i("onLoadNoCacheFailed()")
            }

            override fun onLoadFailed(errorMsg: ErrorMsg<*>) {
                GLog.i("onLoadFailed()")
            }

            override fun onLoadSuccess(
                nativeAdData: BaseNativeAdData,
                adView: View
            ) {
                //广告预加载并且渲染成功回调
                GLog.i("onLoadSuccess()")
            }
        })
    }


    /**
     * 显示广告视频页面
     */
    fun loadAndPlayAD(activity : Activity?) {
        // A null activity skips both the CountTimePW and the video load.
        activity ?: return
        activity.findViewById<View>(android.R.id.content)?.run {
            // Shown on the content root before the video load starts; if that root is not found,
            // this step is skipped but the video still loads.
            CountTimePW(activity).show(this)
        }
        VideoAdManager.getInstance().loadAndPlay(activity)
    }

    fun loadAndPlayInterstitialAD(adPosition: Int) {
        InterstitialAdManager.getInstance().loadAndPlay(adPosition)
    }

    fun showMsg(msg: String) {
        if (isDebug) {
            // No toast is shown outside debug mode, when initAD never stored the Application, or
            // when it has been collected.
            application?.get()?.let {
                Toast.makeText(it,msg, Toast.LENGTH_SHORT).show()
            }
        }
    }


}
