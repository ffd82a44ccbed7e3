/*
 * Screen where the user enters a link that is checked for a tiktok.com domain and then handed to
 * TikTokWatermarkParser. Intent extras chosen in onCreate set the mode and an optional video URL.
 * The watermarkless flag only switches labels, backgrounds and tip visibility. On each resume the
 * input is prefilled, either once from the intent URL (which is then parsed after 200 ms) or from
 * a supported clipboard URL. Click listeners are nested classes holding the activity and call
 * companion helpers that read the EditText and use the activity's fields.
 */
package net.veldedor.videodownloaderapp.watermark

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import me.vd.lib.browser.api.BrowserLibApi
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.util.UrlFilter
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark.TikTokWatermarkParser
import net.veldedor.videodownloaderapp.util.ActivityHelper
import net.veldedor.videodownloaderapp.util.ClipboardUtil
import net.veldedor.videodownloaderapp.util.ServiceLocator

class MiddlePageActivity : BaseActivity() {
    private var watermarkless = false
    private var websiteUrl: String? = null
    /**
     * Set to null after its first use in prefillInput, so a later onResume does not fill in and
     * parse it again.
     */
    private var tiktokVideoUrl: String? = null
    private val watermarkHandler: TikTokWatermarkParser = TikTokWatermarkParser(this)
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_watermark_handle)
        // Defaults to false when the extra is absent, which gives the watermark-tips layout.
        watermarkless = intent.getBooleanExtra(extraWatermarkless, false)
        websiteUrl = intent.getStringExtra(
            extraWebsiteUrl
        )
        tiktokVideoUrl = intent.getStringExtra(
            extraTiktokVideoUrl
        )
        findViewById<TextView>(R.id.tv_title).setText(R.string.title_tiktok_download_video)
        findViewById<TextView>(R.id.btn_title_menu).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.iv_menu).setVisibility(View.GONE)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(ExitClickListener(this))
        val inputView: EditText = findViewById(R.id.etInput)
        inputView.setHint(getString(R.string.watermark_url_hint))
        if (watermarkless) {
            findViewById<TextView>(R.id.tv_watermark_tips).setVisibility(View.GONE)
            findViewById<TextView>(R.id.btn_parse).setText(getString(R.string.watermark_download_no_watermark_video))
            findViewById<TextView>(R.id.btn_parse).setBackgroundResource(R.drawable.bg_home_tip)
            findViewById<ImageView>(R.id.iv_available).setVisibility(View.VISIBLE)
        } else {
            findViewById<TextView>(R.id.tv_watermark_tips).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.btn_parse).setText(getString(R.string.watermark_download_video))
            findViewById<TextView>(R.id.btn_parse).setBackgroundResource(R.drawable.bg_download_start)
            findViewById<ImageView>(R.id.iv_available).setVisibility(View.GONE)
        }
        findViewById<TextView>(R.id.btn_parse).setOnClickListener(ParseClickListener(this))
        findViewById<LinearLayout>(R.id.ll_goto_tiktok).setOnClickListener(OpenWebClickListener(this))
        findViewById<ConstraintLayout>(R.id.cl_root).setOnClickListener(HideKeyboardClickListener(this))
    }

    override fun onResume() {
        super.onResume()
        // Posting defers the prefill to the UI thread's queue, so it runs after onResume has
        // returned.
        findViewById<EditText>(R.id.etInput).post(object : Runnable {
            override fun run() {
                prefillInput(this@MiddlePageActivity)
            }
        })
    }

    class ExitClickListener(private val activity: MiddlePageActivity) :
        View.OnClickListener {
        override fun onClick(v: View) {
            activity.finish()
        }

    }

    class ParseClickListener(private val activity: MiddlePageActivity) :
        View.OnClickListener {
        override fun onClick(v: View) {
            // Shares parseInput with DelayedParseRunnable, so a manual tap and the automatic parse
            // apply the same URL check.
            parseInput(activity)
        }

    }

    class OpenWebClickListener(private val activity: MiddlePageActivity) :
        View.OnClickListener {
        override fun onClick(v: View) {
            val service = ServiceLocator.getService(
                BrowserLibApi::class.java
            )
            // With no BrowserLibApi service registered, the tap does nothing.
            if (service != null) {
                // A null websiteUrl is passed on as an empty string.
                service.gotoWebView(activity, activity.websiteUrl ?: "")
            }
        }

    }

    class HideKeyboardClickListener(private val activity: MiddlePageActivity) :
        View.OnClickListener {
        override fun onClick(v: View) {
            // The root layout takes taps outside other views, so tapping the background dismisses
            // the keyboard.
            ActivityHelper.hideSoftInput(activity)
        }

    }

    /**
     * Queued by prefillInput 200 ms after the intent URL is written into the input.
     */
    private class DelayedParseRunnable(private val activity: MiddlePageActivity) :
        Runnable {
        override fun run() {
            parseInput(activity)
        }

    }

    class TikTokUrlChecker {
        companion object {
            fun containsTiktokDomain(url: String?): Boolean {
                return url != null && url.contains("tiktok.com")
            }
        }
    }

    companion object {
        /**
         * Keys the caller must use when putting the three extras into the launch intent.
         */
        private var extraWatermarkless: String = "WatermarkHandleActivity.watermarkless"
        private var extraWebsiteUrl: String = "WatermarkHandleActivity.website_url"
        private var extraTiktokVideoUrl: String = "WatermarkHandleActivity.tiktok_video_url"
        /**
         * Both checks must hold, so a valid URL on another domain is rejected.
         */
        private fun isSupportedUrl(url: String): Boolean {
            return UrlFilter.isValidUrl(url) && TikTokUrlChecker.containsTiktokDomain(url)
        }

        private fun parseInput(activity: MiddlePageActivity) {
            val inputView: EditText = activity.findViewById(R.id.etInput)
            val input: String = inputView.text.toString().trim()
            // A rejected URL only shows a toast, and the parser is not called.
            if (!isSupportedUrl(input)) {
                ToastUtils.showToast(activity, activity.getString(R.string.watermark_error_website))
                return
            }
            activity.watermarkHandler.parseUrl(input)
        }

        // Uses the video URL passed in the intent once (and parses it), otherwise a supported URL from the clipboard.
        private fun prefillInput(activity: MiddlePageActivity) {
            val videoUrl: String? = activity.tiktokVideoUrl
            if (videoUrl != null && videoUrl.isNotEmpty()) {
                activity.findViewById<EditText>(R.id.etInput)
                    .setText(videoUrl)
                // The parse is delayed by 200 ms after setText and runs through the same
                // parseInput check, so an unsupported intent URL gets the error toast.
                activity.findViewById<EditText>(R.id.etInput).postDelayed(
                    DelayedParseRunnable(
                        activity
                    ), 200
                )
                // Clearing the field makes later resumes fall through to the clipboard branch.
                activity.tiktokVideoUrl = null
                return
            }
            var clipboardUrl: String = ClipboardUtil.getClipboardUrl(
                MyApplication.get()
            )
            clipboardUrl = clipboardUrl.trim()
            // Unlike parseInput, an unsupported clipboard value leaves the input unchanged and
            // shows no toast, and a match is only filled in, not parsed.
            if (isSupportedUrl(clipboardUrl)) {
                activity.findViewById<EditText>(R.id.etInput)
                    .setText(clipboardUrl)
            }
        }
    }

}
