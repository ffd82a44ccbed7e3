/*
 * Runs a search screen where the user types a query or picks an autocomplete suggestion, a history
 * entry or a recommended site. Every route ends in onToSearch. It records history, hides the
 * keyboard, and then either posts an OpenUrlEvent and goes back (when launched from a web view) or
 * opens WebviewActivity with a shared-element transition and closes itself a second later. Typing
 * swaps the history and recommendation views for the suggestion list, and clearing the text swaps
 * them back. The recommendation list is rebuilt half a second after every resume from the
 * clipboard and app config. The clipboard flag it sets shapes the numbers reported for
 * recommendation taps.
 */
package me.vd.lib.browser.search

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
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
import kotlinx.android.synthetic.main.lib_browser_activity_search.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import me.vd.lib.browser.R
import me.vd.lib.browser.http.HttpClientUtil
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.base.BaseActivity
import me.vd.lib.browser.base.DataTracking
import me.vd.lib.browser.search.adapter.AutoWordAdapter
import me.vd.lib.browser.search.adapter.RecommendAdapter
import me.vd.lib.browser.user.UserManager
import me.vd.lib.browser.util.ClipboardHelper
import me.vd.lib.browser.webview.OpenUrlEvent
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.browser.widget.WebBrowserInputEditText
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.search.history.SearchHistoryCallback
import me.vd.lib.search.history.view.SearchHistoryView
import me.vd.lib.service.loader.ServiceLoader
import net.shared.util.KeyboardUtils
import net.shared.util.ToastUtils
import org.greenrobot.eventbus.EventBus
import java.util.LinkedHashMap
import java.net.URLEncoder

class SearchActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Given to etInput in onCreate and paired with etInput again in the scene transition in
         * onToSearch, so the receiving screen must use the same name for the input to animate
         * across.
         */
        const val VIEW_NAME_HEADER_INPUT: String = "search:head:input"

        /**
         * Passes an empty url, which the isNullOrEmpty check in onCreate treats as nothing to
         * prefill.
         */
        fun startActivity(context: Context) {
            startActivity(context, "")
        }

        fun startActivity(context: Context, url: String) {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("SearchActivity.extra_url", url)
            context.startActivity(intent)
        }

        /**
         * Returns the intent instead of starting it; fromWebView true makes onToSearch post an
         * event and go back instead of opening a new WebviewActivity.
         */
        fun getIntent(context: Context, url: String, fromWebView: Boolean): Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("SearchActivity.extra_url", url)
            intent.putExtra("SearchActivity.extra_from_webview", fromWebView)
            return intent
        }
    }

    /**
     * Assigned in onCreate before any use; the later !! calls depend on that order.
     */
    private var recommendAdapter: RecommendAdapter? = null

    /**
     * Posted one second after WebviewActivity is started, so this screen leaves the back stack
     * after the transition has had time to run; any exception from onBackPressed is printed, not
     * rethrown.
     */
    private class DelayedSearchTask(private val searchActivity: SearchActivity) : Runnable {
        override fun run() {
            try {
                searchActivity.onBackPressed()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    private class RecommendItemClickListener(private val searchActivity: SearchActivity)
        : RecommendAdapter.RecommendAdapterListener {
        override fun onClickItem(position: Int) {
            // Positions outside recommendList are ignored, so a tap arriving while the list is
            // being rebuilt does nothing.
            if (position >= 0 && position < searchActivity.recommendList.size) {
                val map: MutableMap<String, String> = LinkedHashMap()
                map["search_content"] = searchActivity.recommendList[position].url.orEmpty().trim()
                // A clipboard link always sits at index 0, so only that tap reports copy_link 1.
                // With a link, number equals position and config sites count from 1; without one,
                // it is position + 1. Example: tapping position 2 reports 2 with a link and 3
                // without.
                map["copy_link"] = if (searchActivity.containClipData && position == 0) "1" else "0"
                map["number"] = (if (searchActivity.containClipData) position else (position + 1)).toString()
                val dataTracker = ServiceLoader.load(IDataTracker::class.java)
                dataTracker?.let {
                    dataTracker.logEvent("search",map)
                }
                searchActivity.onToSearch(searchActivity.recommendList[position].url.orEmpty().trim())
            }
        }
    }

    /**
     * Read from the intent extra in onCreate and used only to prefill the input.
     */
    var enterUrl: String? = null
    var fromWebView: Boolean = false
    /**
     * Shared with RecommendAdapter through its constructor and cleared and refilled by
     * initWebsite; the click listener indexes it directly.
     */
    private val recommendList = ArrayList<WebSiteModel>()
    /**
     * Set on every initWebsite run and read by RecommendItemClickListener for tracking only.
     */
    private var containClipData = false
    var autoWordAdapter: AutoWordAdapter? = null

    /**
     * Backs AutoWordAdapter; refilled on the UI thread after each suggestion response, and the
     * suggestion click listener reads it by position.
     */
    var autoWordList: ArrayList<String> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_browser_activity_search)
        ViewCompat.setTransitionName(etInput, VIEW_NAME_HEADER_INPUT)
        recommendAdapter = RecommendAdapter(recommendList, this)
        recommendAdapter!!.setListener(RecommendItemClickListener(this))
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recommendAdapter
        // Dragging the recommendation list hides the keyboard.
        recyclerView.addOnScrollListener(HideKeyboardScrollListener(this))
        initSearchHistoryView()
        initAutoWord()
        // Read after the adapters and history view are set up and before the prefill below.
        enterUrl = intent.getStringExtra("SearchActivity.extra_url")
        fromWebView = intent.getBooleanExtra("SearchActivity.extra_from_webview", false)
        ivBack.setOnClickListener(this)

        //设置输入法SEARCH的提交切换
        inputEditText.requestEtinputFocus()
        // A typed search is logged with copy_link 0 and number 0, which keeps it apart from
        // recommendation taps; returning true consumes the search action, while any other action
        // returns false and keeps the default handling.
        inputEditText.setActionSearchListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    val map: MutableMap<String, String> = LinkedHashMap()
                    map["search_content"] = inputEditText.getText().trim()
                    map["copy_link"] = "0"
                    map["number"] = "0"
                    val dataTracker = ServiceLoader.load(IDataTracker::class.java)
                    dataTracker?.let {
                        dataTracker.logEvent("search",map)
                    }
                    onToSearch(inputEditText.getText().trim())
                    return true
                }
                return false
            }
        })
        if (!enterUrl.isNullOrEmpty()) {
            // The cursor is placed at the end of the prefilled url. This happens before
            // onTextChangeListener is assigned below.
            etInput.setText(enterUrl)
            etInput.setSelection(enterUrl!!.length)
        }
        // Any text change hides history, the recommendation header and list, shows the suggestion
        // list and requests suggestions; the empty-text branch of getAutoWordList reverses this.
        inputEditText.onTextChangeListener = (object : WebBrowserInputEditText.TextChangeListener {
            override fun onTextAfterChange(txt: String) {
                searchHistoryView.visibility = View.GONE
                tv_recommend_site.visibility = View.GONE
                recyclerView.visibility = View.GONE
                rv_automatic_word.visibility = View.VISIBLE
                getAutoWordList(txt)
            }
        })
    }

    fun initAutoWord(){
        autoWordAdapter = AutoWordAdapter(autoWordList,this)
        autoWordAdapter!!.setOnItemClickListener(object : AutoWordAdapter.AutoWordClickListener{
            override fun onClickItem(position: Int) {
                // Searches the exact suggestion string at the tapped position.
                onToSearch(autoWordList[position])
            }

        })
        rv_automatic_word.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false)
        rv_automatic_word.adapter = autoWordAdapter
    }

    /**
     * Empty text restores the history and recommendation views without a request. Otherwise the
     * request runs on the IO dispatcher and the views change only from callbacks posted to the UI
     * thread.
     */
    fun getAutoWordList(txt : String){
        if(txt.isEmpty()){
            autoWordList.clear()
            autoWordList.addAll(emptyList())
            autoWordAdapter!!.replaceAll(autoWordList)
            rv_automatic_word.visibility = View.GONE
            searchHistoryView.visibility = View.VISIBLE
            recyclerView.visibility = View.VISIBLE
            // The header follows history emptiness here, while initWebsite sets it from
            // recommendList size; whichever runs last decides.
            if(searchHistoryView.isEmpty) {
                tv_recommend_site.visibility = View.GONE
            }else{
                tv_recommend_site.visibility = View.VISIBLE
            }
            return
        }
        GlobalScope.launch (Dispatchers.IO){
            // The query is URL-encoded as UTF-8, so "cat food" is sent as q=cat+food.
            val suggestUrl : String = "https://suggestqueries.google.com/complete/search?output=firefox&hl=en&q=${URLEncoder.encode(txt, "UTF-8")}"
            HttpClientUtil.request(suggestUrl,object : HttpClientUtil.HttpCallback<String>{
                override fun onSuccess(json: String) {
                    val gson = Gson()
                    // The response is read as a JSON array whose second element holds the
                    // suggestions. That element is serialized back to JSON and parsed as a list of
                    // strings.
                    val resultList = gson.fromJson<List<Any>>(json, object : TypeToken<List<Any>>() {}.type)
                    val jsonArray = gson.fromJson<List<String>>(gson.toJson(resultList[1]), object : TypeToken<List<String>>() {}.type)
                    // The list and adapter are only touched on the UI thread, since this callback
                    // may arrive on another thread.
                    this@SearchActivity.runOnUiThread(Runnable {
                        autoWordList.clear()
                        autoWordList.addAll(jsonArray)
                        autoWordAdapter!!.replaceAll(autoWordList)
                    })
                }

                override fun onFail(code: Int, failMsg: String) {
                    // Failures show failMsg as a toast and leave the current suggestions in place.
                    runOnUiThread { ToastUtils.showToast(this@SearchActivity, failMsg) }
                }
            })

        }
    }

    override fun onResume() {
        super.onResume()
        // Posted on recyclerView 500 ms after every resume, so a link copied while away shows up
        // when the user returns.
        recyclerView.postDelayed({
            initWebsite()
        }, 500)
    }

    /**
     * 需要登录，登录后再显示用户的数据
     */
    fun initSearchHistoryView() {
        // A user id of 0 returns early, leaving the history view without a user id or callback.
        val userId = UserManager.getInstance().currentUserId
        if (userId == 0L) {
            return
        }
        searchHistoryView.setUserId(userId)
        searchHistoryView.setCallback(object : SearchHistoryCallback {
            // Logs the tapped position as count and null content as an empty string, then
            // searches; onToSearch itself skips null or blank content.
            override fun onSearch(content: String?, position: Int) {
                val map: MutableMap<String, String> = LinkedHashMap()
                map["count"] = position.toString()
                map["content"] = content ?: ""
                val dataTracker = ServiceLoader.load(IDataTracker::class.java)
                dataTracker?.let {
                    dataTracker.logEvent("search_history",map)
                }
                onToSearch(content)
            }

            // This callback and the four after it only log tracking events and change no state.
            override fun onClickDialogCancel() {
                val dataTracker = ServiceLoader.load(IDataTracker::class.java)
                dataTracker?.let {
                    dataTracker.logEvent("delete_searchhistory_cancel", null)
                }
            }

            override fun onClickCancel() {
                val dataTracker = ServiceLoader.load(IDataTracker::class.java)
                dataTracker?.let {
                    dataTracker.logEvent("search_history_delete_cancel", null)
                }
            }

            override fun onClickDialogDelete() {
                val dataTracker = ServiceLoader.load(IDataTracker::class.java)
                dataTracker?.let {
                    dataTracker.logEvent("delete_searchhistory_conform", null)
                }
            }

            override fun onClickItemDelete(content: String) {
                val map: MutableMap<String, String> = LinkedHashMap()
                map["content"] = content
                val dataTracker = ServiceLoader.load(IDataTracker::class.java)
                dataTracker?.let {
                    dataTracker.logEvent("delete_searchhistory",map)
                }
            }

            override fun onDeleteHistory() {
                val dataTracker = ServiceLoader.load(IDataTracker::class.java)
                dataTracker?.let {
                    dataTracker.logEvent("search_history_delete", null)
                }
            }
        })
        // The header shows only when the loaded history is not empty.
        searchHistoryView.setView()
        if(searchHistoryView.isEmpty) {
            tv_recommend_site.visibility = View.GONE
        }else{
            tv_recommend_site.visibility = View.VISIBLE
        }
    }


    private fun initWebsite() {
        // Cleared first so each resume rebuilds the list from scratch instead of appending.
        recommendList.clear()
        val clipboardCopyString = ClipboardHelper.getCopyString(this)
        if (URLUtil.isValidUrl(clipboardCopyString)) {
            containClipData = true
            val icon = "https://api.faviconkit.com/" + clipboardCopyString.replace("https://", "", true)
            recommendList.add(WebSiteModel(icon, clipboardCopyString, getString(R.string.your_copied_link)))
        }else{
            containClipData = false
        }
        for (website in AppConfig.getInstance().listRecommendApp) {
            // Config sites named whatsapp or more, in any case, are skipped.
            if (!website.name.equals("whatsapp", true)
                && !website.name.equals("more", true)
            ) {
                recommendList.add(WebSiteModel(website.picUrl, website.url, website.name))
            }
        }
        if(recommendList.size > 0){
            tv_recommend_site.visibility = View.VISIBLE
        }else{
            tv_recommend_site.visibility = View.GONE
        }
        // The adapter receives the rebuilt list even when it is empty.
        recommendAdapter!!.replaceAll(recommendList)
    }

    /**
     * Blank or null content is ignored. Otherwise history is saved and the keyboard hidden before
     * navigating, and the search is reported after either branch.
     */
    private fun onToSearch(content: String?) {
        if (!content.isNullOrBlank()) {
            searchHistoryView.addSearchHistory(content)
            KeyboardUtils.hideKeyboard(inputEditText)
            if (fromWebView) {
                // Inside a web view flow the URL travels by event to the existing web view, and
                // this screen closes at once.
                EventBus.getDefault().post(OpenUrlEvent(content))
                onBackPressed()
            } else {
                val options = ActivityOptionsCompat
                    .makeSceneTransitionAnimation(this, androidx.core.util.Pair(etInput, VIEW_NAME_HEADER_INPUT))
                // Now we can start the Activity, providing the activity options as a bundle
                ActivityCompat.startActivity(
                    this, WebviewActivity.getIntent(this, content), options.toBundle()
                )
                // Closes this screen after the new activity has started; see DelayedSearchTask.
                etInput.postDelayed(DelayedSearchTask(this), 1000)
            }
            onDTBrowserSearch(content)
        }
    }

    override fun finish() {
        super.finish()
        // The keyboard is hidden after every finish, including those reached through
        // onBackPressed.
        KeyboardUtils.hideKeyboard(inputEditText)
    }


    private class HideKeyboardScrollListener(private val searchActivity: SearchActivity)
        : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Only the start of a drag hides the keyboard; onScrolled just calls super.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                KeyboardUtils.hideKeyboard(searchActivity.inputEditText)
            }
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.ivBack) {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // Every back press is logged first, including the programmatic ones from onToSearch and
        // DelayedSearchTask.
        DataTracking.onDTInBrowser("browser_search_back")
        super.onBackPressed()
    }

    /**
     * Reports through onDT, not logEvent. A search from the input or a recommendation is therefore
     * sent under the name search twice, once by each call.
     */
    fun onDTBrowserSearch(searchContent: String) {
        val map: MutableMap<String, String> = LinkedHashMap()
        map["search_content"] = searchContent
        val dataTracker = ServiceLoader.load(IDataTracker::class.java)
        dataTracker?.let {
            dataTracker.onDT("search",map)
        }
    }
}
