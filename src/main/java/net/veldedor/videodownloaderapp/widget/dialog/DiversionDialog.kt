/*
 * Shows a promotional dialog whose ad-tag visibility and target URL come from
 * ImportFlowConfigHelper. The close icon only dismisses it. The get button logs a tracking event,
 * opens the configured URL through AdHelper and then dismisses. Outside taps do not cancel it.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView

import me.vd.lib.log.api.IDataTracker

import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.other.AdHelper
import net.veldedor.videodownloaderapp.util.ServiceLocator

/**
 * 引流弹窗
 */
class DiversionDialog : BaseFragmentDialog() {
    override fun createContentView(): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_diversion, null)
        view.findViewById<ImageView>(R.id.iv_ad_tag).visibility = if (ImportFlowConfigHelper.isShowAd()) View.VISIBLE else View.GONE
        view.findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            // dismissAllowingStateLoss avoids an exception if the click arrives after the host has
            // saved its state.
            dismissAllowingStateLoss()
        }
        view.findViewById<Button>(R.id.btn_get).setOnClickListener {
            val tracker = ServiceLocator.getService(IDataTracker::class.java)
            // If ServiceLocator has no tracker, the event is skipped, but the URL still opens.
            tracker?.logEvent("gp002_toget_ad003", null)
            AdHelper.openUrl(context!!, ImportFlowConfigHelper.getImportFlowUrl())
            dismissAllowingStateLoss()
        }
        return view
    }
    
    override fun isCanceledOnTouchOutside(): Boolean {
        return false
    }
}
