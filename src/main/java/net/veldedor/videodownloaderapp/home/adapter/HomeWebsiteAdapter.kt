/*
 * Shows the home screen's recommended-site tiles and decides where a tap on each tile goes.
 * createItemView inflates a tile, and onBindData fills it with the gift icon or a loaded site
 * picture and attaches a click listener for that model. A tap is routed by the model's url: the
 * site-center entry opens AllWebsiteActivity with a callback that routes the chosen site the same
 * way, the gift entry shows an ad popup, and other sites open in WhatsAppActivity, the instruction
 * page or the browser web view. A site with instructions shows its instruction page on the first
 * tap only, tracked by a boolean stored in MMKV under the site's URL.
 */
package net.veldedor.videodownloaderapp.home.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.browser.api.BrowserLibApi
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.site.center.AllWebsiteActivity
import me.vd.lib.site.center.callback.SiteCenterCallback
import me.vd.lib.site.center.model.HomeWebsiteModel as SiteHomeWebsiteModel
import net.veldedor.videodownloaderapp.util.ActivityHelper
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.model.home.HomeWebsiteModel
import net.veldedor.videodownloaderapp.other.ADManager
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity
import net.veldedor.videodownloaderapp.util.get
import net.veldedor.videodownloaderapp.whatsapp.WhatsAppActivity

class HomeWebsiteAdapter(listData: List<HomeWebsiteModel>, private val context: Context) :
    EasyRecyclerAdapter<HomeWebsiteModel>(listData) {

    /**
     * Scratch references that each createItemView and onBindData call overwrites; they only point
     * at the current tile inside a single bind.
     */
    private var iconImg: ImageView? = null
    private var nameTv: TextView? = null
    private var giftImg: ImageView? = null

    override fun onBindData(holder: EasyViewHolder<*>, model: HomeWebsiteModel, position: Int) {
        // The bound holder's own views, not those of the last created item view.
        iconImg = holder.itemView.findViewById(R.id.iv_icon)
        nameTv = holder.itemView.findViewById(R.id.tv_name)
        giftImg = holder.itemView.findViewById(R.id.iv_gift)
        // A gift entry is marked by its url sentinel and shows a local drawable and the gift
        // badge.
        if (isGift(model)) {
            ImageLoader.load(context, R.drawable.icon_gift, iconImg!!, null)
            giftImg!!.visibility = View.VISIBLE
        } else {
            val pic = model.picUrl
            // A remote picture uses the default website icon both while loading and on error.
            ImageLoader.load(
                context, pic, iconImg, ImageLoadOptions.Builder().apply {
                    placeholderResId = R.mipmap.icon_website_default
                    errorResId = R.mipmap.icon_website_default
                }.build()
            )

            // Both branches set the badge visibility because tiles are recycled, so a tile that
            // showed a gift must hide the badge again.
            giftImg!!.visibility = View.GONE

        }
        nameTv?.text = model.name

        // A new listener is attached on every bind, replacing the old one so a recycled tile opens
        // its current model.
        holder?.view?.setOnClickListener(ItemClickListener(model))
    }

    override fun createItemView(parent: ViewGroup): View {
        val rootView = LayoutInflater.from(context).inflate(R.layout.holder_home_website, parent, false)
        iconImg = rootView.findViewById(R.id.iv_icon)
        nameTv = rootView.findViewById(R.id.tv_name)
        giftImg = rootView.findViewById(R.id.iv_gift)

        return rootView
    }

    private inner class ItemClickListener(private val model: HomeWebsiteModel) : View.OnClickListener {

        override fun onClick(v: View?) {
            IDataTracker::class.java.get()?.logEvent(
                "click_recommended_site", linkedMapOf(
                    "website" to model.url
                )
            )
            // Checks run in order: site center, gift, WhatsApp, tiktok.com, then every other site.
            if (isWebsiteCenter(model)) {
                IDataTracker::class.java.get()?.logEvent("Recommended_web_all", null)
                MyApplication.get()
                AllWebsiteActivity.startActivity(context, false, object : SiteCenterCallback {
                    override fun openUrl(website: SiteHomeWebsiteModel?) {
                        // A null selection from the site center is ignored.
                        if (website == null) {
                            return
                        }
                        // Same routing as a tile tap, without the site-center and gift cases.
                        if (website.url == "https://www.whatsapp.com") {
                            WhatsAppActivity.start(context)
                        } else if (website.url.contains("tiktok.com")) {
                            // 走 tiktok解析官网
                            BrowserLibApi::class.java.get()?.gotoWebView(context, website.url)
                        } else {
                            // 处理 有使用教程的网站
                            val needAutoPopUp = MmkvManager.getInstance().getBoolean(website.url, true)
                            // The flag defaults to true when no key exists. On the first tap it is
                            // stored as false, so only that tap shows the instructions; for
                            // example, the second tap on the same URL opens the site in the web
                            // view.
                            if (website.hasInstruction && needAutoPopUp) {
                                // 强制跳转到教程(只跳转一次)
                                MmkvManager.getInstance().put(website.url, false)
                                val instructionUrl: String =
                                    LanguageManager.getInstance().appendLangParam(website.containInstructionUrl)
                                SimpleWebViewActivity.start(context, instructionUrl, null)
                            } else {
                                BrowserLibApi::class.java.get()?.gotoWebView(context, website.url)
                            }
                        }
                    }

                    // Left empty, so the site center's settings request does nothing here.
                    override fun gotoSettingPage(activity: Activity?) {
                    }
                })
            } else if (isGift(model)) {
                // The popup needs an Activity, which ActivityHelper resolves from the adapter's
                // context.
                ADManager.showPopup(ActivityHelper.getActivity(context))
            } else if (model.url == "https://www.whatsapp.com") {
                WhatsAppActivity.start(context)
            } else if(model.url.contains("tiktok.com")){
                // 走 tiktok解析官网
                BrowserLibApi::class.java.get()?.gotoWebView(context,model.url)
            }else{
                // 处理 有使用教程的网站
                val needAutoPopUp = MmkvManager.getInstance().getBoolean(model.url, true)
                // Same one-time instruction rule as the site-center callback, keyed by this
                // model's url.
                if (model.hasInstruction && needAutoPopUp) {
                    // 强制跳转到教程(只跳转一次)
                    MmkvManager.getInstance().put(model.url, false)
                    val instructionUrl: String =
                        LanguageManager.getInstance().appendLangParam(model.containInstructionUrl)
                    SimpleWebViewActivity.start(context, instructionUrl, null)
                } else {
                    // 跳转到 原网页
                    BrowserLibApi::class.java.get()?.gotoWebView(context,model.url)
                }
            }

        }
    }


    companion object {

        /**
         * True only for the exact "TYPE_GIFT" url sentinel.
         */
        private fun isGift(model: HomeWebsiteModel): Boolean {
            return "TYPE_GIFT" == model.url
        }

        /**
         * Public so other code can spot the site-center entry by its "web_site_center" url.
         */
        fun isWebsiteCenter(model: HomeWebsiteModel): Boolean {
            return "web_site_center" == model.url
        }
    }
}
