/*
 * Runs the search screen, where typed text or a tapped suggestion becomes a page load in a web
 * view. onCreate wires the suggestion list, the keyboard's search action and the back button.
 * onResume rebuilds the suggestions after a delay: a valid URL from the clipboard comes first,
 * then the configured recommended sites. Both the search action and item taps log a "search" event
 * and then go through performSearch. That call either hands the text back to an already open web
 * view or starts a new one with a shared-element transition.
 */
package net.veldedor.videodownloaderapp.home.search

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.log.api.IDataTracker

import net.shared.util.KeyboardUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.home.search.adapter.SearchResultAdapter
import net.veldedor.videodownloaderapp.model.WebSiteModel
import net.veldedor.videodownloaderapp.util.ClipboardUtil
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.InputEditText

import org.greenrobot.eventbus.EventBus

class SearchActivity : BaseActivity(), View.OnClickListener {


    companion object {

        /**
         * Does nothing for null or blank content. When this screen was opened from a web view, it
         * posts the text as a UrlChangeEvent and goes back. Otherwise it starts WebviewActivity
         * with etInput as the shared element.
         */
        private fun performSearch(activity: SearchActivity, content: String?) {
            if (content?.isNotBlank() == true) {
                KeyboardUtils.hideKeyboard(activity.findViewById<InputEditText>(R.id.inputEditText))

                if (activity.fromWebview) {
                    //从web页面点击过去
                    EventBus.getDefault().post(UrlChangeEvent(content))
                    activity.onBackPressed()
                } else {
                    val transitionActivityOptions =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(
                            activity,
                            Pair<View, String>(
                                activity.findViewById<EditText>(R.id.etInput),
                                "search:head:input")
                        )
                    ActivityCompat.startActivity(activity,
                        WebviewActivity.getIntent(activity, content),
                        transitionActivityOptions.toBundle())
                    // Finishing is posted 1000 ms later on etInput rather than done at once, so
                    // this activity stays alive while the transition to WebviewActivity starts.
                    activity.findViewById<EditText>(R.id.etInput)
                        .postDelayed(FinishActivityRunnable(activity), 1000)
                }
            }
        }

        /**
         * Rebuilds the suggestion list from scratch on each call, so clipboard changes made while
         * the screen was away show up on resume.
         */
        private fun refreshWebsites (activity: SearchActivity){
            activity.websites.clear()
            val clipData: String = ClipboardUtil.readPrimaryClip(activity).trim()
            if (URLUtil.isValidUrl(clipData)) {
                // Read by ItemClickListener: when true, position 0 is the copied link and the
                // logged item numbers are not shifted.
                activity.copiedLinkFound = true
                // copied link goes first, with its favicon
                activity.websites.add(WebSiteModel(
                    "https://api.faviconkit.com/" + clipData.replace(ignoreCase = true, oldValue = "https://", newValue = ""),
                    clipData,
                    activity.getString(R.string.your_copied_link)
                ))
            } else {
                activity.copiedLinkFound = false
            }

            for (i in MyApplication.get().appConfig.listRecommendApp) {
                when {
                    // Recommended entries named "whatsapp", in any letter case, are left out of
                    // the list.
                    i.name.equals("whatsapp", ignoreCase = true) -> {
                        // not listed
                    }
                    else -> {
                        activity.websites.add(
                            WebSiteModel(
                                i.picUrl, i.url,
                                i.name
                            )
                        )
                    }
                }

            }
            // Relies on onCreate having set the adapter. It passes the same list instance the
            // adapter was constructed with.
            activity.adapter!!.replaceAll(activity.websites)
        }
    }

    /**
     * Shared by refreshWebsites, the adapter and ItemClickListener. Its indices are the adapter
     * positions.
     */
    private val websites = mutableListOf<WebSiteModel>()
    private var adapter: SearchResultAdapter? = null
    private var extraUrl: String? = null
    /**
     * Chooses the return-to-web-view path in performSearch over starting a new WebviewActivity.
     */
    private var fromWebview: Boolean = false
    private var copiedLinkFound: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search)
        // Matches the name used in performSearch's scene transition.
        ViewCompat.setTransitionName(findViewById<EditText>(R.id.etInput), "search:head:input")
        adapter = SearchResultAdapter(websites, this)
        adapter!!.listener = ItemClickListener(this)
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@SearchActivity)
        }

        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter

        findViewById<RecyclerView>(R.id.recyclerView).addOnScrollListener(HideKeyboardOnScrollListener(
            this))

        // Both extras are optional. With no URL the input starts empty, and fromWebview defaults
        // to false.
        extraUrl = intent.getStringExtra("SearchActivity.extra_url")
        fromWebview = intent.getBooleanExtra("SearchActivity.extra_from_webview", false)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)

        findViewById<InputEditText>(R.id.inputEditText).focusInput()
        findViewById<InputEditText>(R.id.inputEditText).setActionSearchListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is consumed. Returning false for other actions leaves
                // them to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val dataTracker = ServiceLocator.getService(IDataTracker::class.java)
                    // Typed searches always log copy_link "0" and number "0", which sets them
                    // apart from list taps.
                    dataTracker?.logEvent("search", mutableMapOf(
                        "search_content" to findViewById<InputEditText>(R.id.inputEditText).text.trim().toString(),
                        "copy_link" to "0",
                        "number" to "0"
                    ))

                    performSearch(this@SearchActivity, findViewById<InputEditText>(R.id.inputEditText).text.trim().toString())
                    return true
                }
                return false
            }

        })
        // Prefills the input and puts the cursor after the last character.
        if (!extraUrl.isNullOrEmpty()) {
            findViewById<EditText>(R.id.etInput).setText(extraUrl)
            findViewById<EditText>(R.id.etInput).setSelection(extraUrl!!.length)
        }

    }

    override fun onResume() {
        super.onResume()

        // Focus is requested 1000 ms after each resume, and the list refreshes after 500 ms, so
        // the refresh runs first.
        findViewById<EditText>(R.id.etInput).postDelayed({
            findViewById<EditText>(R.id.etInput).requestFocus()
        }, 1000)
        
        findViewById<RecyclerView>(R.id.recyclerView).postDelayed({
            refreshWebsites(this)
        }, 500)
    }

    override fun onClick(v: View) {
        if (v.id == R.id.ivBack) {//返回
            onBackPressed()
        }
    }

    /**
     * The keyboard is hidden on every finish, whether it comes from back, the delayed runnable or
     * elsewhere.
     */
    override fun finish() {
        super.finish()
        KeyboardUtils.hideKeyboard(findViewById<InputEditText>(R.id.inputEditText))
    }

    private class FinishActivityRunnable(private val activity: SearchActivity):Runnable{
        override fun run() {
            activity.finish()
        }

    }

    private class ItemClickListener(private val activity: SearchActivity) : SearchResultAdapter.OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Positions outside the current list are ignored, for example a tap arriving after the
            // list was cleared.
            if (position in 0..activity.websites.lastIndex) {
                val dataTracker = ServiceLocator.getService(IDataTracker::class.java)
                dataTracker?.logEvent("search", mutableMapOf(
                    "search_content" to activity.websites[position].url.trim().toString(),
                    "copy_link" to (if (activity.copiedLinkFound && position == 0) "1" else "0"),
                    "number" to (if (activity.copiedLinkFound) position else (position+1)).toString()
                ))
                performSearch(activity, activity.websites[position].url.trim().toString())
            }
        }

    }

    /**
     * Hides the keyboard as soon as the user starts dragging the list. Settling and idle states
     * are ignored.
     */
    private class HideKeyboardOnScrollListener(private val activity: SearchActivity) : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                KeyboardUtils.hideKeyboard(activity.findViewById<InputEditText>(R.id.inputEditText))
            }
        }
        
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }
    }
}
