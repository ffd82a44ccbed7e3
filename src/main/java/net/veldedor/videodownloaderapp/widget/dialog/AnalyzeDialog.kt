/*
 * Shows a dialog that holds a native ad banner, which is set up and starts loading as soon as the
 * content view is built.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.LayoutInflater
import android.view.View

import me.dt.nativeadlibary.view.NativeAdBannerView

import net.veldedor.videodownloaderapp.R

class AnalyzeDialog(): BaseFragmentDialog() {
    
    override fun createContentView(): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_analyze, null)
        // All four setters run before loadAd at the end, and the banner is looked up by id again
        // for each call.
        view.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setAdViewType(1)
        view.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setPlacement(4000)
        view.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setAlive(false)
        view.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).canRefreshAd(false)
        view.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).loadAd()
        return view
    }
    
    /**
     * Returning false keeps the dialog open on outside taps; the base class passes this value to
     * setCanceledOnTouchOutside.
     */
    override fun isCanceledOnTouchOutside(): Boolean {
        return false
    }
}
