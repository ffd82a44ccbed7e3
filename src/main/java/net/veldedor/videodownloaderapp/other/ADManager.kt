/*
 * Keeps one lazily built ADManager and runs a video ad flow. showPopup puts a CountdownPopup
 * centered over the activity's content view, starts that popup's timer with the popup's own
 * listener, then asks the VideoAdManager singleton to load and play. AdListener answers the
 * VideoAdManager callbacks by logging each one, and when an ad is showing it asks for the cached
 * video if no ready video is reported.
 */
package net.veldedor.videodownloaderapp.other

import android.app.Activity
import android.view.Gravity
import android.view.View
import com.elrania.adlibrary.ad.strategy.video.VideoAdListener
import com.elrania.adlibrary.ad.strategy.VideoAdManager
import me.elrania.baseadlibrary.ad.config.AdInstanceConfig
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.widget.popup.CountdownPopup

class ADManager {
    companion object {
        /**
         * The getter is renamed so Java callers see instanceProp, which leaves getInstance() below
         * free. Without the rename, both would compile to the same getInstance name on the
         * companion.
         */
        @get:JvmName("instanceProp")
        val instance: ADManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ADManager() }

        fun getInstance() = instance

        fun showPopup(activity: Activity?) {
            // A null activity skips both the popup and the ad load.
            if (activity == null) {
                return
            }
            val layout = activity.findViewById<View>(android.R.id.content)
            // With no content view only the popup is skipped; the ad is still loaded and played.
            if (layout != null) {
                val popup = CountdownPopup(activity)
                popup.countDownTimer.start(popup.timerListener)
                popup.showAtLocation(layout, Gravity.CENTER, 0, 0)
            }
            VideoAdManager.getInstance().loadAndPlay(activity)
        }
    }

    /**
     * Each ADManager holds one AdListener, built along with the instance.
     */
    val listener = AdListener()

    class AdListener : VideoAdListener {
        override fun onAdShowing(adInstanceConfig: AdInstanceConfig?) {
            GLog.i("onAdShowing()")
            if(!VideoAdManager.getInstance().hasReadyVideo()) {
                VideoAdManager.getInstance().playCachedVideo()
            }
        }

        override fun onAdAllFailed() {
            GLog.i("onAdAllFailed()")
        }

        override fun onAdCached(adInstanceConfig: AdInstanceConfig?) {
            GLog.i("onAdCached()")
        }

        override fun onAdClick(adInstanceConfig: AdInstanceConfig?) {
            GLog.i("onAdClick()")
        }

        override fun onAdStartLoading(adInstanceConfig: AdInstanceConfig) {
            GLog.i("onAdStartLoading()")
        }

        override fun onAdPlayError(adInstanceConfig: AdInstanceConfig?) {
            GLog.i("onAdPlayError()")
        }

        override fun onAdComplete(adInstanceConfig: AdInstanceConfig?) {
            GLog.i("onAdComplete()")
        }

        override fun onAdLoadError(adInstanceConfig: AdInstanceConfig) {
            GLog.i("onAdLoadError()")
        }

        override fun onAdClosed(adInstanceConfig: AdInstanceConfig?) {
            GLog.i("onAdClosed()")
        }

    }

}
