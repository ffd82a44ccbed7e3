/*
 * Lists media items in a RecyclerView, with a date label between groups, and keeps that list in
 * step with FileManager. onViewCreated builds the adapter, the decoration and the scroll listener,
 * and it registers this fragment for list and refresh callbacks; onDestroy removes those
 * registrations. Each callback, and each time the page becomes visible, runs refreshMediaList.
 * That picks the FileManager list matching getFileType and passes it to updateEmptyState, which
 * toggles the empty view and refills the adapter. Subclasses supply the type and a loader, and the
 * footer shows either an import-flow link or a native ad.
 */
package net.veldedor.videodownloaderapp.file.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.fragment_base_file.*
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.shared.util.DensityUtils
import net.shared.util.TimeUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import me.dt.libbase.base.app.structure.BaseFragment
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.file.holder.FileListAdapter
import net.veldedor.videodownloaderapp.model.file.MediaModel
import net.veldedor.videodownloaderapp.other.AdHelper
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.decoration.LabelDecoration
import net.veldedor.videodownloaderapp.widget.decoration.label.DateLabelProvider

abstract class BaseFileFragment : BaseFragment(), FileManager.RefreshListener, FileManager.FileListListener {

    /**
     * Holds the current items in display order; DateLabelSource indexes it by adapter position, so
     * it must hold the same items the adapter was last given.
     */
    var mediaList: List<MediaModel> = ArrayList()
    var adapter: FileListAdapter? = null
    var editMode = false
    var allSelected = false
    /**
     * Visible range recorded at the last idle scroll that tried an ad load; both start at 0.
     */
    private var firstVisible = 0
    private var lastVisible = 0

    /**
     * 0 is all, 1 video, 2 picture and 3 audio, as read by refreshMediaList and the listener
     * callbacks.
     */
    protected abstract fun getFileType(): Int

    protected abstract fun loadData()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_base_file, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = context!!
        // The adapter starts from whatever mediaList holds now, which is empty on first creation;
        // updateEmptyState refills it later.
        adapter = FileListAdapter(mediaList, context)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // add date label decoration
        val decoration = LabelDecoration.Builder.create(DateLabelSource())
                .height(DensityUtils.dp2px(context, 31f)).color(ContextCompat.getColor(context, R.color.color_DDDDDD)).paddingStart(DensityUtils.dp2px(context, 16f)).paddingEnd(DensityUtils.dp2px(context, 16f)).build().decoration
        recyclerView?.addItemDecoration(decoration)
        // The scroll listener retries the native ad when the user scrolls to new rows.
        recyclerView?.addOnScrollListener(ScrollListener())
        FileManager.getInstance().addMediaListener(this)
        FileManager.getInstance().addRefreshListener(this)
        // Only the combined list loads data when its view is created; the other types read lists
        // FileManager already holds.
        if (getFileType() == 0) {
            loadData()
        }
        // Exactly one footer is shown: with import flow on, the diversion panel replaces the
        // native banner, and no ad is loaded here.
        if (ImportFlowConfigHelper.isImportFlowEnabled()) {
            cl_diversion_root.visibility = View.VISIBLE
            iv_ad_tag.visibility = if (ImportFlowConfigHelper.isShowAd()) View.VISIBLE else View.GONE
            nativeAdBannerView!!.visibility = View.GONE
            cl_diversion_root.setOnClickListener {
                ServiceLocator.get(IDataTracker::class.java)?.logEvent("gp002_files_ad003", null)
                AdHelper.openUrl(this.context!!, ImportFlowConfigHelper.getImportFlowUrl())
            }
        } else {
            cl_diversion_root.visibility = View.GONE
            // The banner is set to placement 4005, the same position that loadNativeAd checks, and
            // is then loaded at once.
            nativeAdBannerView!!.visibility = View.VISIBLE
            nativeAdBannerView!!.canRefreshAd(false)
            nativeAdBannerView!!.setPlacement(4005)
            nativeAdBannerView!!.setAdViewType(0)
            nativeAdBannerView!!.setAlive(true)
            loadNativeAd()
        }


    }

    /**
     * Each time the page becomes visible, it rereads its list and tries an ad; the view calls
     * downstream are null-checked, since this can run before the view exists.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            refreshMediaList()
            loadNativeAd()
        }
    }

    private fun loadNativeAd() {
        // Asks the app config whether position 4005 may show an ad; if not, nothing is loaded.
        val isShow = MyApplication.getAppConfig().ad.checkShowAdByPosition(4005)
        if (isShow) {
            nativeAdBannerView?.loadAd()
        }
    }

    private fun refreshMediaList() {
        // For example, type 0 with 2 downloading and 5 stored items gives 7 items, with the
        // downloading ones first. Any other value leaves mediaList unchanged but still refreshes
        // the view.
        when (getFileType()) {
            0 -> mediaList = FileManager.getInstance().downloadingList + FileManager.getInstance().allMediaList
            1 -> mediaList = FileManager.getInstance().videoList
            2 -> mediaList = FileManager.getInstance().pictureList
            3 -> mediaList = FileManager.getInstance().audioList
        }
        updateEmptyState()
    }

    private fun updateEmptyState() {
        if (mediaList.isEmpty()) {
            vgEmpty?.visibility = View.VISIBLE
            recyclerView?.visibility = View.GONE
        } else {
            vgEmpty?.visibility = View.GONE
            recyclerView?.visibility = View.VISIBLE
        }
        // The adapter gets the new list, and every row is redrawn, so the date labels follow the
        // new order.
        adapter?.replaceAll(mediaList)
        adapter?.notifyDataSetChanged()
    }

    fun enterEditMode() {
        editMode = true
        allSelected = false
        // Returns only after the flags are set, so they hold even when the adapter is not built
        // yet.
        adapter ?: return
        adapter!!.selectable = true
        adapter!!.notifyDataSetChanged()
    }

    fun exitEditMode() {
        editMode = false
        allSelected = false
        adapter ?: return
        adapter!!.selectable = false
        adapter!!.notifyDataSetChanged()
    }

    fun clearSelection() {
        adapter?.removeSelected()
    }

    //我们将根据时间作为item间的分组标准
    private inner class DateLabelSource : DateLabelProvider {
        /**
         * The position comes from the decoration and indexes mediaList directly; a null
         * mediaCreateTime throws.
         */
        override fun getDateLabel(position: Int): String {
            return TimeUtils.formatDateLabel(context, mediaList[position].mediaCreateTime!!)
        }
    }

    private inner class ScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Acts only once scrolling stops. For example, with 0..5 recorded, stopping at 3..9
            // gives 3 > 0, so 3..9 is stored and an ad is tried. From the start state 0..0,
            // stopping at 0..7 passes neither test and loads nothing.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Falls back to 0 when the layout manager is not a LinearLayoutManager.
                val firstVisible = (recyclerView.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                val lastVisible = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: 0
                if (firstVisible > this@BaseFileFragment.firstVisible || lastVisible < this@BaseFileFragment.lastVisible) {
                    //重新获取最后显示的位置以记录之
                    this@BaseFileFragment.firstVisible = firstVisible
                    this@BaseFileFragment.lastVisible = lastVisible
                    loadNativeAd()
                }
            }
        }
    }

    /**
     * Each media callback refreshes only the fragment whose type matches, but every fragment logs
     * its type and current list size.
     */
    override fun onListChanged() {
        if (getFileType() == 0) {
            refreshMediaList()
        }
        GLog.d("tag = " + getFileType() + "  size = " + mediaList.size)
    }

    override fun onVideoChanged() {
        if (getFileType() == 1) {
            refreshMediaList()
        }
        GLog.d("tag = " + getFileType() + "  size = " + mediaList.size)
    }

    override fun onPictureChanged() {
        if (getFileType() == 2) {
            refreshMediaList()
        }
        GLog.d("tag = " + getFileType() + "  size = " + mediaList.size)
    }

    override fun onAudioChanged() {
        if (getFileType() == 3) {
            refreshMediaList()
        }
        GLog.d("tag = " + getFileType() + "  size = " + mediaList.size)
    }

    /**
     * Refresh requests affect only the combined list.
     */
    override fun onRefresh() {
        if (getFileType() == 0) {
            refreshMediaList()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Undoes the onViewCreated registrations at fragment destruction rather than view
        // destruction. Callbacks can therefore arrive while the view is gone, and they reach only
        // the null-checked view calls.
        FileManager.getInstance().mediaListeners.remove(this)
        FileManager.getInstance().removeRefreshListener(this)
    }

    override fun onDestroyView() {
        // Releases the ad view while the view, and so the ad view, can still be found.
        nativeAdBannerView?.destroy()
        super.onDestroyView()
    }
}
