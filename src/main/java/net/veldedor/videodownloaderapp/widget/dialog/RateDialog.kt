/*
 * A rate-us dialog whose submit button stays disabled until the star view reports a score above
 * zero. Submitting logs the rating, then either opens the app's store page or shows a thank-you
 * toast, and records that the user has rated. The cancel icon logs its own event and closes the
 * dialog, and touches outside it are ignored.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.log.api.IDataTracker
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.other.AdHelper
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.ScoreStarView

/**
 * rate us dialog
 */
class RateDialog : BaseFragmentDialog() {
    private var scoreStarView: ScoreStarView? = null
    private var submitButton: TextView? = null

    companion object {}

    override fun createContentView(): View {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_rate, null)
        scoreStarView = view.findViewById(R.id.scoreStarView)
        submitButton = view.findViewById(R.id.tvSubmit)
        scoreStarView?.setOnScoreChangeListener {
            refreshSubmitState()
        }
        // Sets the button's starting state when the view is created; the listener above updates it
        // as the score changes later.
        refreshSubmitState()
        submitButton?.setOnClickListener {
            val params: MutableMap<String, String> = mutableMapOf()
            // If the star view is missing, the rating is logged as 0.
            params["star_rating"] = (scoreStarView?.getScore() ?: 0).toString()
            ServiceLocator.findService(IDataTracker::class.java)
                ?.logEvent("rate_us", params)

            submitRating()
            dismiss()
        }
        view.findViewById<View>(R.id.ivCancel)?.setOnClickListener {
            ServiceLocator.findService(IDataTracker::class.java)
                ?.logEvent("rate_us_cancel", null)
            dismiss()
        }
        return view
    }

    private fun refreshSubmitState() {
        val score = scoreStarView?.getScore() ?: 0
        if (submitButton != null) {
            // A score of zero or below, e.g. no stars chosen, greys the button out and disables
            // it. Any positive score, e.g. 1, turns the text white on the active background and
            // enables it.
            if (score <= 0) {
                submitButton?.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.color_bbbbbb
                    )
                )
                submitButton?.setBackgroundResource(R.drawable.bg_btn_retry_unclick)
                submitButton?.setEnabled(false)
            } else {
                submitButton?.setTextColor(
                    ContextCompat.getColor(
                        context!!,
                        R.color.color_white
                    )
                )
                submitButton?.setBackgroundResource(R.drawable.bg_btn_retry)
                submitButton?.setEnabled(true)
            }
        }
    }

    /**
     * With this false, only submit or the cancel icon can close the dialog.
     */
    override fun isCanceledOnTouchOutside(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun submitRating() {
        val score = scoreStarView?.getScore() ?: 0
        // Scores of 4 and above go to the app's store page; lower scores only get a thank-you toast.
        if (score >= 4) {
            AdHelper.openAppPage(context!!, context!!.packageName)
        } else {
            ToastUtils.showToast(context, getString(R.string.tip_thanks_for_your_feedback))
        }
        // The flag is stored whatever the score, so a 2-star rating counts as rated just as a
        // 5-star one does.
        MmkvManager.getInstance().put("KEY_HAS_RATE_US", true)
    }
}
