/*
 * Lists the sites of AppConfig's recommend list in a vertical RecyclerView. startActivity stores
 * the caller's callback in the companion and passes the settings flag as an extra. The screen
 * reads both when building its views and handling taps.
 */
package me.vd.lib.site.center

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.android.synthetic.main.lib_site_activity_all_website.*
import me.vd.lib.browser.R
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.base.BaseActivity
import me.vd.lib.browser.search.adapter.RecommendAdapter
import me.vd.lib.site.center.callback.SiteCenterCallback
import me.vd.lib.site.center.model.HomeWebsiteModel

/**
 * The site centre: every site the host recommends. A tap hands the site to the callback and
 * closes the screen; with showSetting a settings entry is shown too.
 */
class AllWebsiteActivity : BaseActivity() {

    companion object {
        private const val EXTRA_SHOW_SETTING = "AllWebsiteActivity.extra_show_setting"

        /** The caller's callback; kept here because a callback can't travel in an Intent. */
        private var callback: SiteCenterCallback? = null

        @JvmStatic
        fun startActivity(context: Context, showSetting: Boolean, callback: SiteCenterCallback) {
            // Each start replaces the stored callback, so only the latest caller hears of a
            // choice.
            this.callback = callback
            val intent = Intent(context, AllWebsiteActivity::class.java)
            intent.putExtra(EXTRA_SHOW_SETTING, showSetting)
            // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }

    private val websites = ArrayList<WebSiteModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_site_activity_all_website)
        ivBack.setOnClickListener { finish() }
        ivSetting.visibility = if (intent.getBooleanExtra(EXTRA_SHOW_SETTING, false)) View.VISIBLE else View.GONE
        // The safe call makes the tap do nothing when no callback is stored.
        ivSetting.setOnClickListener { callback?.gotoSettingPage(this) }

        // Sites with a null or blank URL are dropped, so adapter positions index this filtered
        // list, not AppConfig's.
        websites.addAll(AppConfig.getInstance().listRecommendApp.filter { !it.url.isNullOrBlank() })
        val adapter = RecommendAdapter(websites, this)
        adapter.setListener(object : RecommendAdapter.RecommendAdapterListener {
            override fun onClickItem(position: Int) {
                if (position < 0 || position >= websites.size) return
                val site = websites[position]
                // The url is non-blank after the filter; orEmpty only satisfies its nullable type,
                // and trim strips surrounding spaces. The instruction fields keep their defaults.
                callback?.openUrl(HomeWebsiteModel(site.name, site.url.orEmpty().trim(), site.picUrl))
                finish()
            }
        })
        rvWebsite.layoutManager = LinearLayoutManager(this)
        rvWebsite.adapter = adapter
    }
}
