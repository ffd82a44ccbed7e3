/*
 * Shows a search screen where the user types a query or taps a suggested site, then opens that
 * text in WebviewActivity with the input field as a shared-element transition. The suggestion list
 * lives in websites, which the adapter displays and the item click handler indexes into. Half a
 * second after each resume, refreshSites rebuilds it: first a valid URL from the clipboard, then
 * the recommended sites from the app config. The keyboard is shown on resume or unhide, and hidden
 * on drag, hide or search.
 */
package net.veldedor.videodownloaderapp.home.search

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.util.Pair
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_search.*
import me.vd.lib.browser.webview.WebviewActivity
import net.shared.util.KeyboardUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import me.dt.libbase.base.app.structure.BaseFragment
import net.veldedor.videodownloaderapp.home.search.adapter.SearchResultAdapter
import net.veldedor.videodownloaderapp.model.WebSiteModel
import net.veldedor.videodownloaderapp.util.ClipboardUtil
import net.veldedor.videodownloaderapp.widget.InputEditText

class SearchFragment : BaseFragment(), View.OnClickListener {
    companion object

    /**
     * The adapter shows this list and item clicks index into it, so refreshSites clears and
     * refills this same instance rather than replacing it.
     */
    private val websites = arrayListOf<WebSiteModel>()
    private var adapter: SearchResultAdapter? = null
    private var searchQuery: String? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This name must match the one paired with etInput in startSearch, or the field will not
        // animate into the opened activity.
        ViewCompat.setTransitionName(etInput, "search:head:input")

        ivBack.visibility = View.GONE
        ivGoogle.visibility = View.VISIBLE
        adapter = SearchResultAdapter(websites, activity!!)
        adapter!!.listener = object : SearchResultAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // Ignores positions outside the list, such as -1 or an index past a list that
                // refreshSites has just shortened.
                if(position >=0 && position < websites.size){
                    val url = websites[position].url
                    startSearch(url.trim())
                }

            }
        }
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Only the start of a user drag hides the keyboard; programmatic scrolls and
                // settling do not.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    KeyboardUtils.hideKeyboard(inputEditText)
                }
            }
        })

        inputEditText.focusInput()

        inputEditText.setActionSearchListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is consumed; returning false leaves other IME actions to
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val query = inputEditText.text
                    // The only check is in startSearch, so any non-blank text, URL or not, is
                    // handed to WebviewActivity.
                    startSearch(query.trim())
                    return true
                } else return false

            }

        })

        // Pre-fills the field with the cursor at the end, but only when searchQuery is non-empty.
        searchQuery?.let { query ->
            if (query.isNotEmpty()) {
                etInput.setText(query)
                etInput.setSelection(query.length)
            }
        }
    }

    private fun startSearch(url: String?) {
        // Null or blank input does nothing, so the keyboard stays and no navigation happens.
        if (!url.isNullOrBlank()) {
            KeyboardUtils.hideKeyboard(inputEditText)

            // A detached fragment has no activity, so navigation is silently skipped.
            activity?.let { activity ->
                val option = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair<View, String>(etInput, "search:head:input"))
                ActivityCompat.startActivity(activity, WebviewActivity.getIntent(activity, url), option.toBundle())

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs 500 ms after resume, so a link copied while the user was away is picked up on
        // return.
        recyclerView.postDelayed(object : Runnable {
            override fun run() {
                // The view may be gone by now, e.g. after a quick navigation away.
                if (view != null) refreshSites()
            }
        }, 500)
        // The 200 ms delay lets the screen settle before focus and keyboard come up, ahead of the
        // 500 ms list refresh.
        etInput.postDelayed(object : Runnable {
            override fun run() {
                // Rechecked after the delay because the fragment may have been hidden, or its view
                // destroyed, in the meantime.
                if (!isHidden && view != null) {
                    etInput.requestFocus()
                    KeyboardUtils.showKeyboard(etInput)
                }

            }

        }, 200)

    }

    /**
     * Covers show and hide transactions, where onResume does not run again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            etInput.requestFocus()
            KeyboardUtils.showKeyboard(etInput)
        } else {
            KeyboardUtils.hideKeyboard(etInput)
        }
    }

    private fun refreshSites() {
        // Clearing first keeps repeated refreshes from duplicating entries.
        websites.clear()
        // a valid link in the clipboard is offered first, with its favicon
        ClipboardUtil.instance.readPrimaryClip(MyApplication.get()).trim().let { trim ->
            if (URLUtil.isValidUrl(trim)) {
                val picUrl = "https://api.faviconkit.com/" + trim.replace("https://", "",true)
                websites.add(WebSiteModel(picUrl, trim, getString(R.string.your_copied_link)))
            }
        }

        // show recommended websites
        MyApplication.getAppConfig().listRecommendApp.forEach {
            // Matched ignoring case, so "WhatsApp" is excluded too.
            if (!it.name.equals("whatsapp", true))
                websites.add(WebSiteModel(it.picUrl, it.url, it.name))
        }

        // The non-null assertion relies on onViewCreated having set the adapter, which the view
        // check in onResume's callback implies.
        adapter!!.replaceAll(websites)
    }

    override fun onClick(v: View?) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
