/*
 * Builds the home screen list from the app config, handles its buttons, and shows a
 * return-to-browser button while a web view exists. onViewCreated registers with EventBus, wires
 * one shared click listener and creates the adapter. It then either reuses the cached config or
 * fetches it from the server; both paths end in showConfig, which rebuilds the item list and
 * pushes it to the adapter. WebviewStateEvent updates the header item and the back button.
 * onDestroyView undoes the registration and disposes pending requests, so each view lifetime pairs
 * one register with one unregister.
 */
package net.veldedor.videodownloaderapp.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.GravityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_main.drawerLayout
import kotlinx.android.synthetic.main.fragment_home.*
import me.dt.libbase.json.JsonUtils
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import net.shared.util.KeyboardUtils
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.Constants
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import me.dt.libbase.base.app.structure.BaseFragment
import net.veldedor.videodownloaderapp.businessmodule.ad.LocalAdManager
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.home.adapter.HomeAdapter
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.api.LoadingTransformerHolder
import net.veldedor.videodownloaderapp.model.event.WebviewStateEvent
import net.veldedor.videodownloaderapp.model.home.HomeAdModel
import net.veldedor.videodownloaderapp.model.home.HomeDiversionModel
import net.veldedor.videodownloaderapp.model.home.HomeGridItemModel
import net.veldedor.videodownloaderapp.model.home.HomeHeaderTikTokModel
import net.veldedor.videodownloaderapp.model.home.HomeWebsiteModel
import net.veldedor.videodownloaderapp.model.vo.AppConfigVO
import net.veldedor.videodownloaderapp.network.ApiClient
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity
import net.veldedor.videodownloaderapp.util.ActivityHelper
import net.veldedor.videodownloaderapp.other.AdHelper
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.util.StringDecoder
import net.veldedor.videodownloaderapp.widget.dialog.DiversionDialog
import net.veldedor.videodownloaderapp.widget.dialog.LoadingDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeFragment : BaseFragment() {
    private val logTag = "HomeFragment_LOG"
    var adapter: HomeAdapter<Any>? = null
    /**
     * Holds every request started by fetchConfigFromServer, including retries, so onDestroyView
     * can cancel them.
     */
    private var disposables: MutableList<Disposable> = mutableListOf()

    private val layoutManager: LinearLayoutManager =
        LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)

    /**
     * Mirrors the adapter's content; onMessageEvent relies on index 0 being the header model once
     * showConfig has run.
     */
    val items = ArrayList<Any>()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        org.greenrobot.eventbus.EventBus.getDefault().register(this)
        rootView.setOnClickListener(clickListener)
        fl_back_web_browser.setOnClickListener(clickListener)
        ivHomeIcon.setOnClickListener(clickListener)
        ivHomeMore.setOnClickListener(clickListener)
        btnRetry.setOnClickListener(clickListener)
        ivHomeQuestion.setOnClickListener(clickListener)

        recyclerView.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))

        // activity!! throws if the fragment is not attached; the adapter starts empty and is
        // filled by showConfig.
        adapter = HomeAdapter(ArrayList(), activity!!)
        recyclerView.adapter = adapter
        recyclerView.setOnTouchListener(HomeTouchListener());

        // A null or empty recommended list is treated as no config yet, which triggers a network
        // fetch; otherwise the globally cached config is shown straight away.
        if (MyApplication.get().appConfigVO.listRecommendApp.isNullOrEmpty()) {
            fetchConfigFromServer()
        } else {
            showConfig(MyApplication.get().appConfigVO)
        }

        // Runs again in the fetch callback after new config arrives.
        updateDiversionView()
    }

    /**
     * The click listener is attached only while the banner is enabled, and the ad tag visibility
     * is set only in that branch.
     */
    private fun updateDiversionView() {
        if (ImportFlowConfigHelper.isImportFlowEnabled()) {
            flDiversion.visibility = View.VISIBLE

            if (ImportFlowConfigHelper.isShowAd()) {
                iv_ad_tag.visibility = View.VISIBLE
            } else {
                iv_ad_tag.visibility = View.GONE
            }

            flDiversion.setOnClickListener(clickListener)
        } else {
            flDiversion.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Runs on the main thread because it touches views; before any config is shown, items is empty
     * and only the back-button visibility changes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(state: WebviewStateEvent) {
        if (!items.isNullOrEmpty()) {
            val item = items[0]
            if (item is HomeHeaderTikTokModel) {
                item.isWebviewExist = state.isExists
                // Rebinds only the header row instead of the whole list.
                adapter?.notifyItemChanged(0)
            }
        }
        fl_back_web_browser.visibility = if (state.isExists) View.VISIBLE else View.GONE
    }


    /**
     * Rebuilds from scratch so repeated calls don't duplicate rows. Order is header, recommended
     * grid, optional family grid, then either the diversion row or an ad row, never both.
     */
    private fun showConfig(appConfig: AppConfigVO) {
        items.clear()
        items.add(
            HomeHeaderTikTokModel(
                appConfig.illustration,
                ""
            )
        )

        items.add(
            HomeGridItemModel(
                getString(R.string.title_recommended_visit),
                copyRecommendList(appConfig.listRecommendApp)
            )
        )

        if (!appConfig.listFamilyApp.isNullOrEmpty()) {
            items.add(
                HomeGridItemModel(
                    getString(R.string.title_app_family),
                    appConfig.listFamilyApp
                )
            )
        }

        if (ImportFlowConfigHelper.isImportFlowEnabled()) {
            items.add(HomeDiversionModel())
        } else {
            MyApplication.get().appConfigVO.ad.getAppAdConfigByPosition(4006)
            // The ad check reads the global config, not the parameter; on the fetch path they are
            // the same object because it is stored before this call.
            if (MyApplication.get().appConfigVO.ad.checkShowAdByPosition(4006)) {
                items.add(HomeAdModel(appConfig.ad))
            }
        }
        adapter?.clear()
        adapter?.addAll(items)
    }

    /**
     * Returns a new list holding the same entries, so adding to or removing from one list does not
     * change the other.
     */
    private fun copyRecommendList(listRecommendApp: List<HomeWebsiteModel>): ArrayList<HomeWebsiteModel> {
        val resultList = ArrayList<HomeWebsiteModel>()
        resultList.addAll(listRecommendApp)
        return resultList

    }


    private fun fetchConfigFromServer() {
        // The request runs on the io scheduler and is observed on the main thread; the loading
        // dialog and the error/list views are driven by the two composed transformers.
        val disposable = ApiClient.getRxApi()
            .fetchCountryConfig(
                MyApplication.get().deviceModel.country ?: "",
                2002, 1
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .compose(
                LoadingTransformerHolder.forDialog(
                    LoadingDialog(
                        context!!
                    )
                )
            )
            .compose(
                LoadingTransformerHolder.forViews(
                    vgNetError,
                    recyclerView
                )
            )
            .subscribe(
                { response ->
                    response?.let {
                        // Null data, or JSON that fails to parse, ends the callback silently,
                        // leaving the current list and the cached config unchanged.
                        if (response.data == null) return@subscribe

                        // The payload arrives as a Base64 string holding JSON for AppConfigVO.
                        val decodeBase64 = StringDecoder.decodeBase64(response.data as String)

                        val beanData =
                            JsonUtils.fromJson(decodeBase64, AppConfigVO::class.java) ?: return@subscribe
                        // The config is stored globally before showConfig, so the ad check there
                        // sees the new values.
                        MyApplication.get().appConfigVO = beanData

                        beanData?.let {
                            LocalAdManager.getInstance().applyAdConfig(beanData.ad)
                        }


                        showConfig(beanData)

                        updateDiversionView()
                    }


                }, {

                }
            )
        // Kept so a response arriving after the view is destroyed is not delivered to detached
        // views.
        disposables.add(disposable)


    }

    /**
     * One listener is shared by every clickable view and dispatches on the view id.
     */
    private val clickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            when (view.id) {

                R.id.flDiversion -> {
                    val dataTracker = ServiceLocator.getService(IDataTracker::class.java)
                    dataTracker?.logEvent(
                        "",
                        null
                    )
                    val dialog = DiversionDialog()
                    // The cast throws ClassCastException if the hosting activity is not a
                    // BaseActivity.
                    dialog.show(
                        (context as BaseActivity).supportFragmentManager,
                        "diversion_home_header"
                    )
                }

                R.id.rootView -> {
                    KeyboardUtils.hideKeyboard(ivHomeIcon)
                }

                R.id.ivHomeQuestion -> {
                    // Skipped when the fragment is detached, since starting an activity needs a
                    // context.
                    if (context != null) {
                        val url = LanguageManager.appendLangParam(Constants.HTML_GUIDE_INTRODUCTION)

                        SimpleWebViewActivity.start(context!!, url, null)
                    }
                }

                R.id.ivHomeMore -> {
                    openDrawer()
                }

                R.id.btnRetry -> {
                    fetchConfigFromServer()
                }

                R.id.ivHomeIcon -> {
                    val context = context ?: return
                    // Open the TikTok app if installed, otherwise fall back to the web and notify
                    val intent = Intent()
                    intent.action = Intent.ACTION_VIEW
                    intent.data = Uri.parse("musically://")
                    // The resolveActivity check avoids the ActivityNotFoundException that
                    // startActivity would throw when no app handles the URI.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    } else {

                        AdHelper.openUrl(context, "")
                        ToastUtils.showToast(
                            context,
                            context.getString(R.string.home_tiktok_app_not_install_toast)
                        )
                    }
                }

                R.id.fl_back_web_browser -> {
                    // Does nothing when no BrowserLibApi service is registered.
                    ServiceLocator.getService(BrowserLibApi::class.java)?.gotoWebView(activity!!, "")
                }

                else -> {

                }
            }
        }
    }

    /**
     * Hides the keyboard on any touch of the list; returning false leaves the event unconsumed, so
     * scrolling and item clicks still work.
     */
    private inner class HomeTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            KeyboardUtils.hideKeyboard(ivHomeIcon)
            return false
        }

    }

    private fun openDrawer() {
        // Only a MainActivity host has the drawer; open popups are dismissed first so they don't
        // stay over the drawer.
        if (activity is MainActivity) {
            val activity = this.activity as MainActivity
            ActivityHelper.dismissPopups(activity)
            activity.drawerLayout.openDrawer(GravityCompat.START)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Paired with the register call in onViewCreated; EventBus throws if the same subscriber
        // registers twice, which would happen when the view is recreated without this call.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)
        // Already-finished requests are skipped; live ones are cancelled so their callbacks don't
        // touch destroyed views.
        for (d in disposables) {
            if (!d.isDisposed) {
                d.dispose()
            }
        }
    }
}
