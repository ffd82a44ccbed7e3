/*
 * Wires the home list's header rows and TikTok link box to their click and text handlers. Creating
 * a LinkColorUpdater stores the link box on HomeHeader as linkEditText, which updateTiktokUrl
 * writes into. LinkTextWatcher calls that updater on each edit to recolor the text and show or
 * hide the clear button. LinkTextProvider reads the box for DownloadLinkListener, which checks the
 * link in a fixed order (empty, not a URL, not a TikTok domain) before handing it to
 * HomeHeader.downloadTiktokUrl. HomeHeader.clickListener is one shared handler that routes the
 * other header rows by view id.
 */
package net.veldedor.videodownloaderapp.home.adapter

import android.content.Context
import android.content.DialogInterface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.Constants
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark.TikTokWatermarkParser
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.other.AdHelper
import net.veldedor.videodownloaderapp.other.AnalyticsHelper
import net.veldedor.videodownloaderapp.util.ClipboardUtil
import net.veldedor.videodownloaderapp.util.UrlFilter
import net.veldedor.videodownloaderapp.util.get
import net.veldedor.videodownloaderapp.watermark.MiddlePageActivity
import net.veldedor.videodownloaderapp.widget.dialog.CommonTipDialogs

/**
 * Clears the link box and logs what it held; the text is read before setText("") so the event
 * carries the removed link.
 */
class ClearLinkListener(private val editText: EditText) :
    View.OnClickListener {

    override fun onClick(v: View?) {
        IDataTracker::class.java.get()?.logEvent(
            "tiktok_link_cancel", linkedMapOf(
                "item_ID" to editText.text.toString().trim()
            )
        )
        // Any LinkTextWatcher on this box then sees an empty text and hides the clear button.
        editText.setText("")
    }
}

/**
 * Keeps the link color and the clear button in step with the box content after every edit.
 */
class LinkTextWatcher(
    private val colorUpdater: LinkColorUpdater,
    private val clearButton: ImageView,
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        // Covers both a null and an empty Editable; "" is passed because the updater takes a
        // non-null String.
        if (s.isNullOrEmpty()) {
            colorUpdater("")
            // INVISIBLE rather than GONE keeps the button's layout space, so the box does not
            // resize as text comes and goes.
            clearButton.visibility = View.INVISIBLE
        } else {
            colorUpdater(s.toString())
            clearButton.visibility = View.VISIBLE
        }
    }
}

/**
 * A (String) -> Unit function object; constructing one registers the box on the header, so
 * HomeHeader.updateTiktokUrl does nothing until one exists.
 */
class LinkColorUpdater(
    private val header: HomeHeader,
    private val edTextLink: EditText,
) : (String) -> Unit {

    init {
        header.linkEditText = edTextLink
    }

    override fun invoke(url: String) {
        // A URL with a TikTok domain is drawn in color_333333, and any other text, including "",
        // in the primary button text color.
        val colorRes = if (MiddlePageActivity.TikTokUrlChecker.containsTiktokDomain(url)) {
            R.color.color_333333
        } else {
            R.color.color_button_text_primary
        }
        edTextLink.setTextColor(ContextCompat.getColor(header.context, colorRes))
    }
}

/**
 * Supplies the box content as a String; orEmpty turns a null text into "".
 */
class LinkTextProvider(private val edTextLink: EditText) : () -> String {

    override fun invoke(): String {
        return edTextLink.text?.toString().orEmpty()
    }
}

class PasteLinkListener(
    private val header: HomeHeader,
    private val editText: EditText,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Trimmed so that a whitespace-only clip counts as empty below.
        val cache = ClipboardUtil.getClipboardUrlIfChanged(header.context, false).trim()
        IDataTracker::class.java.get()?.logEvent(
            "tiktok_link_hand_paste", linkedMapOf(
                "item_ID" to cache
            )
        )
        // On an empty clip the box is left as it is and only a toast is shown; otherwise setText
        // fires the box's text watchers.
        if (TextUtils.isEmpty(cache)) {
            val text: String = header.context.getString(R.string.home_tiktok_link_parse_clipboard_empty)
            ToastUtils.showToast(header.context, text)
        } else {
            editText.setText(cache)
        }

        when {
            // Analytics checks run in order, so a clip is classed by its first failing test:
            // empty, then not a valid URL, then with or without a TikTok domain.
            cache.isEmpty() -> {
                AnalyticsHelper.logEvent("EVENT_TIKTOK_URL_PASTE_EMPTY")
            }
            UrlFilter.isValidUrl(cache).not() -> {
                AnalyticsHelper.logEvent("EVENT_TIKTOK_URL_PASTE_NOT_URL")
            }
            else -> {
                if (MiddlePageActivity.TikTokUrlChecker.containsTiktokDomain(cache)) {
                    AnalyticsHelper.logEvent("EVENT_TIKTOK_URL_PASTE_TIKTOK")
                } else {
                    AnalyticsHelper.logEvent("EVENT_TIKTOK_URL_PASTE_NO_TIKTOK")
                }
            }
        }
    }
}

/**
 * Validates the box content and either shows an error toast, offers the link in the browser, or
 * starts TikTok parsing.
 */
class DownloadLinkListener(
    private val header: HomeHeader,
    private val linkText: LinkTextProvider,
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val url: String = linkText().trim()
        // A mutable map shared with both dialog listeners, which set item_ID again before logging
        // their own events.
        val params = linkedMapOf("item_ID" to url)
        IDataTracker::class.java.get()?.logEvent("download_tiktok", params)
        // Order matters: "" gets the empty toast, "abc" fails isValidUrl, a valid URL without a
        // TikTok domain opens the dialog, and only a URL passing all three reaches the parser.
        when {
            url.isEmpty() -> {
                AnalyticsHelper.logEvent("EVENT_TIKTOK_URL_DOWNLOAD_EMPTY")
                ToastUtils.showToast(header.context, header.context.getString(R.string.home_tiktok_link_parse_url_empty))
            }
            UrlFilter.isValidUrl(url).not() -> {
                AnalyticsHelper.logEvent("EVENT_TIKTOK_URL_DOWNLOAD_NOT_URL")
                ToastUtils.showToast(header.context, header.context.getString(R.string.home_tiktok_link_parse_url_error))
            }
            MiddlePageActivity.TikTokUrlChecker.containsTiktokDomain(url).not() -> {
                AnalyticsHelper.logEvent("EVENT_TIKTOK_URL_DOWNLOAD_NO_TIKTOK")
                // Sets fields on the shared CommonTipDialogConfig object, then builds and shows
                // the dialog from it.
                CommonTipDialogs.CommonTipDialogConfig.apply {
                    title = header.context.getString(R.string.home_tiktok_link_parse_error_dialog_title)
                    titleTextSize = 16f
                    titleTextColor = header.context.resources.getColor(R.color.color_333333)
                    singleLine = false
                    messageVisible = false
                    confirmTextColor = header.context.resources.getColor(R.color.color_button_text_primary)
                    // Confirm logs the choice and opens the link in the browser library's web
                    // view.
                    confirmListener = DialogInterface.OnClickListener { _, _ ->
                        params["item_ID"] = url
                        IDataTracker::class.java.get()?.logEvent("nottiktoklink_go", params)
                        BrowserLibApi::class.java.get()?.gotoWebView(header.context, url)
                    }
                    // Cancel only logs; the box keeps the link.
                    cancelListener = DialogInterface.OnClickListener { _, _ ->
                        params["item_ID"] = url
                        IDataTracker::class.java.get()?.logEvent("nottiktoklink_cancel", params)
                    }
                    confirmText = header.context.getString(R.string.home_tiktok_link_parse_error_dialog_yes)
                    cancelText = header.context.getString(R.string.home_tiktok_link_parse_error_dialog_no)
                }.createDialog(header.context).show()
            }
            else -> {
                AnalyticsHelper.logEvent("EVENT_TIKTOK_URL_DOWNLOAD_TIKTOK")
                header.downloadTiktokUrl(url)
            }
        }
    }
}

/**
 * Logs the header ad click, then opens the import-flow URL from ImportFlowConfigHelper through
 * AdHelper.
 */
class AdClickListener(private val header: HomeHeader) : View.OnClickListener {
    override fun onClick(v: View?) {
        IDataTracker::class.java.get()
            ?.logEvent("gp002_home_bottom_ad003", null)
        AdHelper.openUrl(header.context, ImportFlowConfigHelper.getImportFlowUrl())
    }

}


/**
 * Hides the notice row and records false under KEY_HOME_ANNOUNCE_VISIBILITY.
 */
class AnnounceCloseListener(private val header: HomeHeader) : View.OnClickListener {
    override fun onClick(v: View?) {
        header.announceLayout?.visibility = View.GONE
        MmkvManager.getInstance().put("KEY_HOME_ANNOUNCE_VISIBILITY", false)
    }

}

/**
 * The home list's header rows: the notice, question and go-back rows and the TikTok link box. The
 * adapter binds each row's views into it.
 */
class HomeHeader(val context: Context) {

    /**
     * Row views start as null until the adapter binds them, so readers use safe calls.
     */
    var questionGroup: View? = null
    var announceGroup: View? = null
    var goBackGroup: View? = null
    var announceText: TextView? = null

    /** The link box of the TikTok header, once bound. */
    var linkEditText: EditText? = null

    /**
     * Read-only alias of announceGroup that AnnounceCloseListener hides.
     */
    val announceLayout: View?
        get() = announceGroup

    /**
     * One handler shared by several header views, routed by view id; ids not listed here do
     * nothing. The notice-close and diversion branches build a fresh listener for each click.
     */
    val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.vgLabelQuestion, R.id.tvLabelTextQuestion -> SimpleWebViewActivity.start(
                context, LanguageManager.appendLangParam(Constants.HTML_GUIDE_INTRODUCTION), null
            )
            R.id.tvHomeSearch -> BrowserLibApi::class.java.get()?.gotoSearch(context)
            R.id.ivStar -> AdHelper.openAppPage(context, context.packageName)
            R.id.ivLabelNoticeClose -> AnnounceCloseListener(this).onClick(v)
            R.id.vgGoBackWebview -> BrowserLibApi::class.java.get()?.gotoWebView(context, "")
            R.id.ivDiversionHomeHeader -> AdClickListener(this).onClick(v)
        }
    }

    /** Parses the TikTok link and offers its videos for download. */
    fun downloadTiktokUrl(url: String) {
        (context as? BaseActivity)?.let { TikTokWatermarkParser(it).parseUrl(url) }
    }

    /** Puts a link (from the clipboard) into the link box. */
    fun updateTiktokUrl(url: String) {
        // Does nothing until a LinkColorUpdater has set linkEditText; setText also fires the box's
        // text watchers.
        linkEditText?.setText(url)
    }
}
