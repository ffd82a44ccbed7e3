/*
 * Runs the browser's search screen, which lists recommended sites, the user's search history and
 * live query suggestions. A query can come from the keyboard's search action, a recommended site,
 * a suggestion or a history entry, and each of these ends in onToSearch. onToSearch saves the
 * query to history, opens WebviewActivity with a shared-element transition on the input, and logs
 * the search. Typing hides the history and recommendations and shows the suggestion list; clearing
 * the text brings them back. Suggestions are fetched on an IO coroutine and applied on the main
 * thread, and each tracking event loads IDataTracker through ServiceLoader when it fires.
 */
package me.vd.lib.browser.search

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.webkit.URLUtil
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.app.ActivityOptionsCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.net.URLEncoder

import kotlinx.android.synthetic.main.lib_browser_fragment_search.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import me.vd.lib.browser.R
import me.vd.lib.browser.http.HttpClientUtil
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.base.AppConfig
import me.dt.libbase.base.app.structure.BaseFragment
import me.vd.lib.browser.search.adapter.AutoWordAdapter
import me.vd.lib.browser.search.adapter.RecommendAdapter
import me.vd.lib.browser.user.UserManager
import me.vd.lib.browser.util.ClipboardHelper
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.browser.widget.WebBrowserInputEditText
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.search.history.SearchHistoryCallback
import me.vd.lib.service.loader.ServiceLoader
import net.shared.util.KeyboardUtils
import net.shared.util.ToastUtils

class SearchFragment : BaseFragment() {

    /**
     * This is the list the recommend adapter shows, rebuilt by initWebsite.
     * RecommendItemClickHandler indexes into it by the clicked position.
     */
    private val recommendList = ArrayList<WebSiteModel>()
    private var recommendAdapter: RecommendAdapter? = null
    /**
     * Set by initWebsite when a valid URL was on the clipboard and placed at index 0. The click
     * handler reads it to number the items it logs.
     */
    private var containClipData = false
    /**
     * This is the list the suggestion adapter shows, replaced as a whole on each successful fetch.
     * The suggestion click listener reads it by position.
     */
    var autoWordList = ArrayList<String>()
    var autoWordAdapter: AutoWordAdapter? = null

    /**
     * These are concrete TypeToken subclasses, so Gson can read the generic element type when it
     * parses the suggestion response.
     */
    class StringListTypeToken : TypeToken<List<String>>()

    class ObjectListTypeToken : TypeToken<List<Any>>()

    class RecommendItemClickHandler(val mFragment: SearchFragment) : RecommendAdapter.RecommendAdapterListener {
        override fun onClickItem(pos: Int) {
            // Positions outside the current list are ignored, since the list may have been rebuilt
            // after the click was queued.
            if (pos < 0 || pos >= mFragment.recommendList.size) {
                return
            }

            // "copyLink" is 1 only when the clicked item is the copied link at the top
            val params = LinkedHashMap<String, String>()
            params["search_content"] = mFragment.recommendList[pos].url.orEmpty().trim()
            params["copyLink"] = if (mFragment.containClipData && pos == 0) {
                "1"
            } else {
                "0"
            }
            // Recommended sites are numbered from 1 either way. With a copied link, a click on pos
            // 1 logs number 1; without one, a click on pos 0 also logs number 1. The copied link
            // itself logs 0.
            params["number"] = (if (mFragment.containClipData) pos else pos + 1).toString()
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("search", params)

            val params1 = LinkedHashMap<String, String>()
            // Unlike "number", this logs the raw adapter position, which counts the copied link
            // when there is one.
            params1["count"] = pos.toString()
            params1["content"] = mFragment.recommendList[pos].url.orEmpty().trim()
            ServiceLoader.load(IDataTracker::class.java)?.logEvent("search_Recommended_websites", params1)

            mFragment.onToSearch(mFragment.recommendList[pos].url.orEmpty().trim())
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.lib_browser_fragment_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This name must match the string paired with etInput in onToSearch, or the shared-element
        // transition to WebviewActivity has nothing to match.
        ViewCompat.setTransitionName(etInput, "search:head:input")

        // Recommended websites
        recommendAdapter = RecommendAdapter(recommendList, activity!!)
        recommendAdapter!!.setListener(RecommendItemClickHandler(this))

        recyclerView.layoutManager = LinearLayoutManager(activity!!)
        recyclerView.adapter = recommendAdapter
        recyclerView.addOnScrollListener(SearchScrollListener(this))

        initSearchHistoryView()
        initAutoWord()

        inputEditText.requestEtinputFocus()
        inputEditText.setActionSearchListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME search action is handled: it logs copyLink and number as "0" and
                // then searches the trimmed text. Returning true consumes the action, while other
                // actions return false and keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    val params = LinkedHashMap<String, String>()
                    params["search_content"] = inputEditText.getText().trim().toString()
                    params["copyLink"] = "0"
                    params["number"] = "0"
                    ServiceLoader.load(IDataTracker::class.java)?.logEvent("search", params)

                    this@SearchFragment.onToSearch(inputEditText.getText().trim().toString())
                    return true
                }
                return false
            }
        })
        // While typing, show the suggestion list instead of history and recommendations
        inputEditText.onTextChangeListener = (object :WebBrowserInputEditText.TextChangeListener{
            // Fires after every edit. An empty string is passed on too, so getAutoWordList can
            // restore the history and recommendation views.
            override fun onTextAfterChange(txt: String) {
                searchHistoryView.visibility = View.GONE
                tv_recommend_site.visibility = View.GONE
                recyclerView.visibility = View.GONE
                rv_automatic_word.visibility = View.VISIBLE
                getAutoWordList(txt)
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun initAutoWord(){
        autoWordAdapter = AutoWordAdapter(autoWordList, activity!!)
        autoWordAdapter!!.setOnItemClickListener(object : AutoWordAdapter.AutoWordClickListener{
            override fun onClickItem(position: Int) {
                val params1 = LinkedHashMap<String, String>()
                params1["count"] = position.toString()
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("search_automated_keyword", params1)
                // The position indexes autoWordList, the same list last passed to the adapter by
                // replaceAll.
                onToSearch(autoWordList[position])
            }

        })
        rv_automatic_word.layoutManager = LinearLayoutManager(activity!!,LinearLayoutManager.VERTICAL,false)
        rv_automatic_word.adapter = autoWordAdapter
    }

    // Fetches search suggestions for the typed text
    fun getAutoWordList(txt: String) {
        // Empty text clears the suggestions and shows history and recommendations again. Here the
        // recommend label follows whether history has entries, not whether recommendList does.
        if (txt.isEmpty()) {
            autoWordList.clear()
            autoWordList.addAll(listOf())
            autoWordAdapter!!.replaceAll(autoWordList);
            rv_automatic_word.visibility = View.GONE
            searchHistoryView.visibility = View.VISIBLE
            recyclerView.visibility = View.VISIBLE
            searchHistoryView.setView()
            if (!searchHistoryView.isEmpty){
                tv_recommend_site.visibility = View.VISIBLE
            }else{
                tv_recommend_site.visibility = View.GONE
            }

            return;
        }
        // The request runs off the main thread. Both callbacks post to the main looper before
        // touching views or showing a toast.
        GlobalScope.launch(Dispatchers.IO) {
            // The query is URL-encoded as UTF-8, so "a b" is sent as "a+b".
            val url = "https://suggestqueries.google.com/complete/search?output=firefox&hl=en&q=" + URLEncoder.encode(txt, "UTF-8")
            HttpClientUtil.request(url,object : HttpClientUtil.HttpCallback<String>{
                override fun onSuccess(jsonStr: String) {
                    val gson = Gson()
                    // Response is [query, [suggestions...]]
                    val list : List<Any>  = gson.fromJson(jsonStr,ObjectListTypeToken().type)
                    // Gson parses the inner array as an untyped list. Re-serialising element 1 and
                    // parsing it with StringListTypeToken yields a List<String>.
                    val autoWordList : List<String>  = gson.fromJson(gson.toJson(list[1]),StringListTypeToken().type)
                    Handler(Looper.getMainLooper()).post{
                        // Suggestions for text that has since changed, or been cleared, are dropped.
                        if (inputEditText.getText() != txt.trim()) return@post
                        this@SearchFragment.autoWordList.clear()
                        this@SearchFragment.autoWordList.addAll(autoWordList)
                        autoWordAdapter!!.replaceAll(this@SearchFragment.autoWordList);
                    }
                }

                override fun onFail(code: Int, msg: String) {
                    Handler(Looper.getMainLooper()).post{
                        // The failure message is shown as a toast, and the current suggestion list
                        // is left as it was.
                        ToastUtils.showToast(context, msg)
                    }
                }
            })
        }
    }

    fun initSearchHistoryView(){
        // A user id of 0 skips all setup. The history view then has no user or callback, and the
        // label's visibility is left unchanged.
        var userId = UserManager.instance.currentUserId
        if (userId == 0L){
            return
        }
        searchHistoryView.setUserId(userId)
        searchHistoryView.setCallback(object : SearchHistoryCallback {
            override fun onClickDialogCancel() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("delete_searchhistory_cancel",null)
            }

            override fun onClickCancel() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("search_history_delete_cancel",null)
            }

            override fun onClickDialogDelete() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("delete_searchhistory_conform",null)
            }

            override fun onClickItemDelete(content: String) {
                val params1 = LinkedHashMap<String, String>()
                params1["content"] = content
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("delete_searchhistory", params1)
            }

            override fun onDeleteHistory() {
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("search_history_delete",null)

            }

            // Logs the tapped entry's count and content, then searches it. A null or blank content
            // is dropped by onToSearch after the event is logged.
            override fun onSearch(content: String?, count: Int) {
                val params1 = LinkedHashMap<String, String>()
                params1["count"] = count.toString()
                params1["content"] = content?:""
                ServiceLoader.load(IDataTracker::class.java)?.logEvent("search_history", params1)
                onToSearch(content)
            }

        })

        // This runs after the user id and callback are set, so the view renders that user's
        // history. isEmpty is read only after this call.
        searchHistoryView.setView()

        if (!searchHistoryView.isEmpty){
            tv_recommend_site.visibility = View.VISIBLE
        }else{
            tv_recommend_site.visibility = View.GONE
        }
    }


    override fun onResume() {
        super.onResume()
        // The recommended list, including the clipboard check, is rebuilt 500 ms after every
        // resume. A link copied while away therefore appears on return.
        recyclerView.postDelayed({ initWebsite() }, 500)

        // Focus the input and show the keyboard once the fragment is visible
        etInput.postDelayed(Runnable {
            // The delayed focus only happens if the fragment is still visible 200 ms later, so a
            // hidden fragment does not pop up the keyboard.
            if (!isHidden) {
                etInput.requestFocus()
                KeyboardUtils.showKeyboard(etInput)
            }
        }, 200)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment is hidden instead of removed, the view stays alive, so the keyboard
        // has to be dismissed here.
        if (isHidden) {
            KeyboardUtils.hideKeyboard(inputEditText)
        }
    }

    /**
     * Only the drag state is acted on. onScrolled just defers to the superclass.
     */
    private class SearchScrollListener(val mFragment: SearchFragment) : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Hide the keyboard when the user starts dragging the list
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                KeyboardUtils.hideKeyboard(mFragment.inputEditText)
            }
        }
    }

    /**
     * This is a second tracking call, using onDT rather than logEvent. It fires after every
     * successful onToSearch.
     */
    fun onDTBrowserSearch(key: String) {
        var params = LinkedHashMap<String, String>()
        params["search_content"] = key
        ServiceLoader.load(IDataTracker::class.java)?.onDT("search", params)
    }

    private fun onToSearch(key: String?) {
        // Null or blank keys stop here, before history, the keyboard or navigation are touched.
        if (key.isNullOrBlank()) {
            return;
        }
        // History is saved before the activity starts, so the entry exists if the user comes back
        // to this screen.
        searchHistoryView.addSearchHistory(key)

        KeyboardUtils.hideKeyboard(inputEditText)
        // The pair's name matches the transition name given to etInput in onViewCreated, so the
        // input animates into WebviewActivity.
        val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
            activity!!,
            androidx.core.util.Pair(etInput as View,"search:head:input")
        )
        ActivityCompat.startActivity(activity!!, WebviewActivity.getIntent(activity!!, key), options.toBundle())
        onDTBrowserSearch(key)
    }

    private fun initWebsite() {
        // A copied link, if any, goes first in the recommended list
        recommendList.clear()
        // The clipboard string is accepted only if URLUtil.isValidUrl passes. Otherwise
        // containClipData is reset so old numbering does not linger.
        val copyLink = ClipboardHelper.getCopyString(activity!!)
        if (URLUtil.isValidUrl(copyLink)) {
            containClipData = true
            val icon = "https://api.faviconkit.com/" + copyLink.replace("https://", "", true)
            recommendList.add(WebSiteModel(icon, copyLink, getString(R.string.your_copied_link)))
        } else {
            containClipData = false
        }
        for (item in AppConfig.instance.listRecommendApp) {
            // Entries named "whatsapp" or "more", in any letter case, are left out of the
            // recommended list.
            if (item.name.equals("whatsapp", true) || item.name.equals("more", true)) {
                continue
            }
            recommendList.add(WebSiteModel(item.picUrl, item.url, item.name))
        }

        // Here the label follows recommendList's size. This can override the history-based
        // visibility set in initSearchHistoryView and getAutoWordList.
        if (recommendList.size > 0) {
            tv_recommend_site.visibility = View.VISIBLE
        } else {
            tv_recommend_site.visibility = View.GONE
        }
        recommendAdapter!!.replaceAll(recommendList)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
