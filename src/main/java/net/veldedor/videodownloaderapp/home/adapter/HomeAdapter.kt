/*
 * Maps each home-screen list item to one of six layouts by its model class, then binds it.
 * getItemType turns the item's class into a view-type number, createItemView inflates the matching
 * layout, and onBindItem checks the class again to wire the views. One lazily created HomeHeader
 * is shared by every bind. Both header binds store their views into it, and the diversion bind
 * hands it to its click listener, so it holds the views from the most recent header bind. The
 * question and notice rows read their visibility from MMKV flags that default to shown.
 */
package net.veldedor.videodownloaderapp.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.dt.libbase.base.view.recycler.SimpleRecyclerAdapter
import me.dt.libbase.mmkv.MmkvManager
import me.dt.nativeadlibary.view.NativeAdBannerView
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.model.home.HomeAdModel
import net.veldedor.videodownloaderapp.model.home.HomeDiversionModel
import net.veldedor.videodownloaderapp.model.home.HomeGridItemModel
import net.veldedor.videodownloaderapp.model.home.HomeHeaderModel
import net.veldedor.videodownloaderapp.model.home.HomeHeaderTikTokModel
import net.veldedor.videodownloaderapp.util.StringDecoder

/**
 * 首页列表适配器，按数据模型类型创建并绑定不同的条目
 */
class HomeAdapter<T>(listData: List<T>, private val context: Context) :
    SimpleRecyclerAdapter<T>(listData) {

    /**
     * Created on the first onBindItem call and kept for the adapter's life. Each header-type bind
     * overwrites its view fields, so it refers to whichever header row was bound last.
     */
    var headerHolder: HomeHeader? = null

    /**
     * These numbers must match the branches in createItemView. An item that is not one of the five
     * model classes, null included, falls to 6 and gets the picture layout.
     */
    override fun getItemType(item: T): Int {
        return when (item) {
            is HomeHeaderModel -> 1
            is HomeHeaderTikTokModel -> 2
            is HomeGridItemModel -> 3
            is HomeAdModel -> 4
            is HomeDiversionModel -> 5
            else -> 6
        }
    }

    /**
     * Inflates with attachToRoot false so RecyclerView attaches the view itself. Type 6 and any
     * unexpected number both get holder_home_pic.
     */
    override fun createItemView(group: ViewGroup, viewType: Int): View {
        return when (viewType) {
            1 -> {
                LayoutInflater.from(context).inflate(R.layout.holder_home_header, group, false)
            }

            2 -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.holder_home_header_tiktok, group, false)
            }

            3 -> {
                LayoutInflater.from(context).inflate(R.layout.holder_home_grid_item, group, false)
            }

            4 -> {
                LayoutInflater.from(context).inflate(R.layout.holder_home_ad, group, false)
            }

            5 -> {
                LayoutInflater.from(context)
                    .inflate(R.layout.holder_home_diversion_new, group, false)
            }

            else -> {
                LayoutInflater.from(context).inflate(R.layout.holder_home_pic, group, false)
            }
        }
    }

    /**
     * Returns at once for a null item. Type-6 items have no branch below, so their picture layout
     * stays as inflated.
     */
    override fun onBindItem(viewHolder: EasyViewHolder<*>, item: T) {
        if(viewHolder == null || item == null){
            return
        }
        // Created before the when, so the HomeDiversionModel branch can pass it with !! even when
        // no header row has been bound yet.
        if(headerHolder == null) {
            headerHolder = HomeHeader(context)
        }
        when (item) {
            is HomeHeaderModel -> {
                // Stores this row's views on the shared header object, replacing any stored by an
                // earlier bind.
                headerHolder?.apply {
                    questionGroup = viewHolder.convertView.findViewById(R.id.vgLabelQuestion)
                    announceGroup = viewHolder.convertView.findViewById(R.id.vgLabelNotice)
                    goBackGroup = viewHolder.convertView.findViewById(R.id.vgGoBackWebview)
                    announceText = viewHolder.convertView.findViewById(R.id.tvLabelTextNotice)
                    // The notice text resource goes through StringDecoder.decodeXorBase64 before
                    // display, and the TikTok header does the same.
                    announceText?.text = StringDecoder.decodeXorBase64(context.getString(R.string.tip_not_allow_youtube))
                    // The question row, search text, question label, star and notice close icon
                    // all use the same clickListener instance taken from the header.
                    viewHolder.convertView.findViewById<LinearLayout>(R.id.vgLabelQuestion)
                        .setOnClickListener(clickListener)
                    viewHolder.convertView.findViewById<TextView>(R.id.tvHomeSearch)
                        .setOnClickListener(clickListener)
                    viewHolder.convertView.findViewById<TextView>(R.id.tvLabelTextQuestion)
                        .setOnClickListener(clickListener)
                    viewHolder.convertView.findViewById<ImageView>(R.id.ivStar)
                        .setOnClickListener(clickListener)
                    viewHolder.convertView.findViewById<ImageView>(R.id.ivLabelNoticeClose)
                        .setOnClickListener(clickListener)
                    goBackGroup?.setOnClickListener(clickListener)
                    ImageLoader.load(context, R.drawable.icon_star,  viewHolder.convertView.findViewById<ImageView>(R.id.ivStar), null)
                    if (context is MainActivity) {
                        // Only when hosted in MainActivity: the go-back row hides only if the
                        // model's isWebviewExist is false. In other contexts its visibility is
                        // left as inflated.
                        goBackGroup?.visibility = if ((item as? HomeHeaderModel)?.isWebviewExist == false) View.GONE else View.VISIBLE
                    }
                    // Both rows show when their MMKV key is absent, because the default passed is
                    // true.
                    questionGroup?.visibility = if (MmkvManager.getInstance().getBoolean("KEY_HOME_QUESTION_VISIBILITY", true)) View.VISIBLE else View.GONE
                    announceGroup?.visibility = if (MmkvManager.getInstance().getBoolean("KEY_HOME_ANNOUNCE_VISIBILITY", true)) View.VISIBLE else View.GONE
                }
            }

            is HomeHeaderTikTokModel -> {
                val edLink = viewHolder.convertView.findViewById<EditText>(R.id.ed_tiktok_link_value)
                val clearLink = viewHolder.convertView.findViewById<ImageView>(R.id.icon_tiktok_link_clear)
                val closeHome = viewHolder.convertView.findViewById<ImageView>(R.id.ivHomeClose)
                // Points the shared announce fields at this layout's views, replacing those set by
                // any HomeHeaderModel bind.
                headerHolder?.apply {
                    announceGroup = viewHolder.convertView.findViewById(R.id.vgLabelQuestion)
                    // 内容
                    announceText = viewHolder.convertView.findViewById(R.id.tvHomeNotificationContent)
                    announceText?.text = StringDecoder.decodeXorBase64(context.getString(R.string.tip_not_allow_youtube))
                    announceGroup?.visibility = if (MmkvManager.getInstance().getBoolean("KEY_HOME_ANNOUNCE_VISIBILITY", true)) View.VISIBLE else View.GONE
                    //关闭公告
                    closeHome.setOnClickListener(AnnounceCloseListener(this))
                    edLink.setText((item as? HomeHeaderTikTokModel)?.tiktokUrl)
                    // linkUpdater and linkChecker both wrap the same EditText. The text watcher
                    // gets the updater and the clear icon, and the download button gets the
                    // checker.
                    val linkUpdater = LinkColorUpdater(this, edLink)
                    val linkChecker = LinkTextProvider(edLink)
                    //输入框X清除按钮
                    clearLink.setOnClickListener(ClearLinkListener(edLink))
                    //添加输入框监听
                    edLink.addTextChangedListener(LinkTextWatcher(linkUpdater, clearLink))
                    val pasteLink = viewHolder.convertView.findViewById<Button>(R.id.btn_link_paste)
                    pasteLink.setOnClickListener(PasteLinkListener(this, edLink))
                    val downloadLink = viewHolder.convertView.findViewById<Button>(R.id.btn_link_download)
                    downloadLink.setOnClickListener(DownloadLinkListener(this, linkChecker))
                    // When import flow is on, the diversion frame shows, its image click goes to
                    // the header's clickListener, and the ad tag follows isShowAd. When off, the
                    // frame hides and the listener is cleared, so a recycled view keeps no handler
                    // from an earlier bind.
                    if (ImportFlowConfigHelper.isImportFlowEnabled()) {
                        viewHolder.convertView.findViewById<FrameLayout>(R.id.flDiversion).visibility = View.VISIBLE
                        if (ImportFlowConfigHelper.isShowAd()) {
                            viewHolder.convertView.findViewById<ImageView>(R.id.ivAdTag).visibility = View.VISIBLE
                        } else {
                            viewHolder.convertView.findViewById<ImageView>(R.id.ivAdTag).visibility = View.GONE
                        }
                        viewHolder.convertView.findViewById<ImageView>(R.id.ivDiversionHomeHeader).setOnClickListener(clickListener)
                    } else {
                        viewHolder.convertView.findViewById<FrameLayout>(R.id.flDiversion).visibility = View.GONE
                        viewHolder.convertView.findViewById<ImageView>(R.id.ivDiversionHomeHeader).setOnClickListener(null)
                    }
                }
            }

            is HomeGridItemModel -> {
                // A new HomeWebsiteAdapter is built on every bind with a fixed four-column grid,
                // and a null item list becomes an empty grid.
                val homeGrid = viewHolder.convertView.findViewById<RecyclerView>(R.id.rvHomeGrid)
                val listGridItem = item.listGridItem
                val homeWebsiteAdapter = HomeWebsiteAdapter(listGridItem ?: emptyList(), homeGrid.context)
                homeGrid.layoutManager = GridLayoutManager(homeGrid.context, 4)
                homeGrid.adapter = homeWebsiteAdapter
                viewHolder.convertView.findViewById<TextView>(R.id.tvTitle).text = item.title
            }
            is HomeAdModel -> {
                // Refresh is turned off and the placement set before loading. The same placement
                // number is then used to look up the remote ad config.
                viewHolder.convertView.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).canRefreshAd(false)
                viewHolder.convertView.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setPlacement(4006)
                viewHolder.convertView.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).loadAd()
                val adConfigInfo = MyApplication.get().appConfig.ad.getAppAdConfigByPosition(4006)
                val bottomConfig = adConfigInfo?.homePageRecommentBottomConfig
                val appName = bottomConfig?.appAdInfo?.appName ?: ""
                // appName picks the ad view type: "app" sets type 6 and shows the title, "native"
                // sets type 9 and hides it. Any other value, including "" when the config or its
                // fields are missing, changes neither.
                when (appName) {
                    "app" -> {
                        viewHolder.convertView.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setAdViewType(6)
                        viewHolder.convertView.findViewById<TextView>(R.id.tvAdTitle).also {
                            it.visibility = View.VISIBLE
                        }
                    }
                    "native" -> {
                        viewHolder.convertView.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).setAdViewType(9)
                        viewHolder.convertView.findViewById<TextView>(R.id.tvAdTitle).visibility = View.GONE
                    }
                }
                viewHolder.convertView.findViewById<NativeAdBannerView>(R.id.nativeAdBannerView).loadAd()
            }

            is HomeDiversionModel -> {
                // The whole row is clickable and hands the shared header to AdClickListener. The
                // ad tag follows the same isShowAd flag as the TikTok header's tag.
                viewHolder.convertView.setOnClickListener(AdClickListener(headerHolder!!))
                val ivAdTag = viewHolder.convertView.findViewById<ImageView>(R.id.iv_ad_tag)
                ivAdTag.visibility = if (ImportFlowConfigHelper.isShowAd()) View.VISIBLE else View.GONE
            }
        }
    }

}
