/*
 * Hosts the file browser: a four-page tab pager (all files, video, picture, audio), each page a
 * BaseFileFragment, plus an edit mode for selecting, sharing and deleting media. The selection
 * itself lives in the FileManager singleton. This fragment registers as its SelectionListener and
 * redraws the select-all icon and count whenever the selection changes. setEditMode is the single
 * switch that puts every page into or out of edit mode, swaps the normal and edit bars, and tells
 * editModeListener. Share and delete read the selection from FileManager. After a delete, they
 * leave edit mode, which clears every page's selection.
 */
package net.veldedor.videodownloaderapp.file

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import java.io.File

import me.dt.libbase.base.app.structure.BaseFragment
import me.vd.lib.ad.api.IAdController
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog

import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.file.fragment.AllFilesFragment
import net.veldedor.videodownloaderapp.file.fragment.AudioListFragment
import net.veldedor.videodownloaderapp.file.fragment.BaseFileFragment
import net.veldedor.videodownloaderapp.file.fragment.PictureListFragment
import net.veldedor.videodownloaderapp.file.fragment.VideoListFragment
import net.veldedor.videodownloaderapp.model.file.MediaModel
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.FileBottomLayout
import net.veldedor.videodownloaderapp.widget.dialog.DiversionDialog

class FileListFragment : BaseFragment(),
    FileManager.SelectionListener {
    /**
     * The JVM name moves the generated setter off setEditMode(Boolean), which would otherwise
     * clash with the public setEditMode function below that does the real work.
     */
    @set:JvmName("setEditModeFlag")
    var editMode = false
    /**
     * Pages in tab order (index 0..3); TabAdapter, the select-all handler and updateSelectionUi
     * all index it with the pager's currentItem.
     */
    private val fragments: MutableList<BaseFileFragment> = mutableListOf()
    var editModeListener: EditModeListener? = null

    interface EditModeListener {
        fun onEditModeChanged(editMode: Boolean)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_file, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order of these additions defines the tab order that TabAdapter and getPageTitle
        // assume.
        // Pages the child fragment manager already holds (a recreated view or activity) are the
        // ones the pager shows, so they are taken instead of new ones.
        fragments.clear()
        // FragmentPagerAdapter tags each page it adds as "android:switcher:<pager id>:<position>",
        // so these lookups find pages restored by the child fragment manager.
        val tag = "android:switcher:${R.id.viewPager}:"
        fragments.add(childFragmentManager.findFragmentByTag(tag + 0) as? BaseFileFragment ?: AllFilesFragment())
        fragments.add(childFragmentManager.findFragmentByTag(tag + 1) as? BaseFileFragment ?: VideoListFragment())
        fragments.add(childFragmentManager.findFragmentByTag(tag + 2) as? BaseFileFragment ?: PictureListFragment())
        fragments.add(childFragmentManager.findFragmentByTag(tag + 3) as? BaseFileFragment ?: AudioListFragment())

        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(view.findViewById<ViewPager>(R.id.viewPager))
        // A limit of 4 with only four pages keeps every page's view alive, so switching tabs never
        // destroys a page's list or edit state.
        requireView().findViewById<ViewPager>(R.id.viewPager).setOffscreenPageLimit(4)
        requireView().findViewById<ViewPager>(R.id.viewPager).setAdapter(TabAdapter(childFragmentManager))
        // Exactly one of the two header buttons gets a click handler: the diversion dialog when
        // the import flow is on, the ad player when it is off.
        if (ImportFlowConfigHelper.isImportFlowEnabled()) {
            requireView().findViewById<ImageView>(R.id.ivDiversion).visibility = View.VISIBLE
            if (ImportFlowConfigHelper.isShowAd()) {
                requireView().findViewById<ImageView>(R.id.iv_ad_tag).visibility = View.VISIBLE
            } else {
                requireView().findViewById<ImageView>(R.id.iv_ad_tag).visibility = View.GONE
            }
            requireView().findViewById<ImageView>(R.id.ivCafe).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.ivDiversion).setOnClickListener {
                ServiceLocator.getService(IDataTracker::class.java)?.logEvent("gp002_file_title_ad003", null)
                val diversionDialog = DiversionDialog()
                diversionDialog.show(
                    childFragmentManager,
                    "diversion_file_fragment"
                )
            }

            requireView().findViewById<ImageView>(R.id.ivCafe).setOnClickListener(null)
        } else {
            requireView().findViewById<ImageView>(R.id.ivDiversion).visibility = View.GONE
            requireView().findViewById<ImageView>(R.id.iv_ad_tag).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.ivDiversion).setOnClickListener(null)
            requireView().findViewById<ImageView>(R.id.ivCafe).setOnClickListener {
                ServiceLocator.getService(IAdController::class.java)
                    ?.loadAndPlayAD(activity)
            }
        }
        requireView().findViewById<ViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // The select-all icon reflects only the current page, so it must be recomputed on each
            // tab switch as well as on selection changes.
            override fun onPageSelected(position: Int) {
                val map: MutableMap<String, String> = LinkedHashMap()
                map["tabname"] = requireView().findViewById<ViewPager>(R.id.viewPager).getAdapter()?.getPageTitle(position).toString()
                ServiceLocator.getService(IDataTracker::class.java)?.logEvent("click_files_tab", map)
                updateSelectionUi()
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
        val fileManager = FileManager.getInstance()
        // onViewCreated runs again after each view recreation, so the check keeps the listener
        // from being added twice to the shared list.
        if (!fileManager.selectionListeners.contains(this)) {
            fileManager.selectionListeners.add(this)
        }
        refreshBars()
        requireView().findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            ServiceLocator.getService(IDataTracker::class.java)?.logEvent("file_edit", null)
            setEditMode(false) }
        requireView().findViewById<ImageView>(R.id.iv_edit_file).setOnClickListener { setEditMode(true) }
        requireView().findViewById<LinearLayout>(R.id.ll_select_all).setOnClickListener {

            // Select-all acts on the visible page only; the pages share one FileManager selection,
            // but each keeps its own allSelected flag.
            val fragment: BaseFileFragment = fragments[ requireView().findViewById<ViewPager>(R.id.viewPager).currentItem]
            // The page's allSelected flag acts as the select-all toggle: the first tap selects the
            // filtered list, the next tap clears that page's selection.
            fragment.allSelected = !fragment.allSelected
            if (fragment.allSelected) {
                if (fragment.adapter != null) {
                    // 只选择下载状态不为 0~3 的文件
                    val allData = fragment.adapter!!.listData
                    // Example: items with download status null, 4 and 2 give a filtered list of
                    // the first two, because every status from 0 to 3 is skipped.
                    val filteredList: MutableList<MediaModel> = mutableListOf()
                    for (media in allData) {
                        val downloadStatus = DownloadTaskLookup.getDownloadStatus(media)
                        if (downloadStatus == null || downloadStatus != 1) {
                            if (downloadStatus != 0) {
                                if (downloadStatus != 2) {
                                    if (downloadStatus != 3) {
                                        filteredList.add(media)
                                    }
                                }
                            }
                        }

                    }
                    // The selection is stored in FileManager, and the adapter is redrawn here so
                    // the checkmarks appear without waiting for a listener callback.
                    FileManager.getInstance().selectMedia(filteredList)
                    fragment.adapter?.notifyDataSetChanged()
                }
            } else {
                // Clearing is left to the page, so only that page's items are deselected;
                // selections made on other tabs are kept.
                fragment.clearSelection()
            }
            updateSelectionUi()
        }
        requireView().findViewById<FileBottomLayout>(R.id.ll_lib_file_manager_bottom).setOnItemClickListener(object :
            FileBottomLayout.OnItemClickListenerAdapter() {
            override fun onShare() {
                ServiceLocator.getService(IDataTracker::class.java)?.logEvent("file_edit_share", null)
                shareSelected()
            }

            override fun onDelete() {
                ServiceLocator.getService(IDataTracker::class.java)?.logEvent("file_edit_delete", null)
                deleteSelected()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // selectedPaths belongs to the FileManager singleton and outlives this fragment, so it is
        // emptied here to keep a later screen from starting with stale selections.
        FileManager.getInstance().selectedPaths.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Registered in onViewCreated; without a view there is no selection UI to update.
        FileManager.getInstance().selectionListeners.remove(this)

    }

    /**
     * Both branches update every page, not just the visible one, so all tabs agree on edit mode.
     * Leaving edit mode also drops every page's selection, which empties the shared selection
     * before the count is redrawn.
     */
    fun setEditMode(edit: Boolean) {
        if (edit) {
            editMode = true
            for (f in fragments) {
                f.enterEditMode()
            }
        } else {
            editMode = false
            for (f in fragments) {
                f.exitEditMode()
                f.clearSelection()
            }
        }
        refreshBars()
        updateSelectionUi()
        // Reports the requested value, not the old one, so the listener receives the same value
        // that editMode now holds.
        editModeListener?.onEditModeChanged(edit)
    }

    /** Back leaves edit mode; false (not handled) outside it. */
    fun onBackPressed(): Boolean {
        if (!editMode) return false
        setEditMode(false)
        return true
    }

    private fun refreshBars() {
        // Called once at view creation so the bars match editMode even when the view is rebuilt
        // while editing.
        if (editMode) showEditBars() else showNormalBars()
    }

    private fun showEditBars() {
        requireView().findViewById<View>(R.id.vgToolbar).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.ll_file_title_bar_select).visibility = View.VISIBLE
        // Safe calls tolerate a layout without the bottom bar; the toolbar and title-bar lookups
        // have no such guard.
        requireView().findViewById<FileBottomLayout>(R.id.ll_lib_file_manager_bottom)?.visibility = View.VISIBLE
    }

    private fun showNormalBars() {
        requireView().findViewById<View>(R.id.vgToolbar).visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.ll_file_title_bar_select).visibility = View.GONE
        requireView().findViewById<FileBottomLayout>(R.id.ll_lib_file_manager_bottom)?.visibility = View.GONE
    }

    override fun onSelectionChanged() {
        updateSelectionUi()
    }

    private fun updateSelectionUi() {
        // The work is posted through the activity, so a call made while the fragment is detached
        // (activity null) changes nothing.
        activity?.runOnUiThread {
            val ivSelectAll = requireView().findViewById<ImageView>(R.id.iv_select_all)
            val fragment: BaseFileFragment = fragments[ requireView().findViewById<ViewPager>(R.id.viewPager).currentItem]
            val listData = fragment.mediaList
            val isAllSelected = if (listData == null || listData.isEmpty()) {
                false
            } else {
                val selectedPaths = FileManager.getInstance().selectedPaths
                // Selected paths are mapped back to MediaModel objects through allMediaList; a
                // path with no matching entry becomes null and never matches a page item.
                val selectedMedia = selectedPaths.map { path ->
                    FileManager.getInstance().allMediaList.find { it.mediaLocalPath == path }
                }
                // The icon shows "all selected" only when every item on the current page that
                // select-all can pick (download status not 0..3) is among the selected media.
                selectedMedia.containsAll(listData.filter { DownloadTaskLookup.getDownloadStatus(it) !in 0..3 })
            }
            ivSelectAll.setImageResource(if (isAllSelected) R.mipmap.icon_select_all else R.mipmap.icon_unselect_all)
           // Unlike the icon, the count covers the whole shared selection, including items picked
           // on other tabs.
           val selectedMedia = FileManager.getInstance().getSelectedMedia()
            val count = selectedMedia.size
            // The format arguments fill in the count; with three selected items, the string
            // resource's placeholder becomes 3.
            requireView().findViewById<TextView>(R.id.tv_selected).text = requireContext().getString(R.string.txt_selected_items).format(count)
        }
    }

    private fun shareSelected() {
        val selected = FileManager.getInstance().getSelectedMedia()
        if (selected.size == 0) {
            ToastUtils.showToast(
                requireContext(),
                requireContext().getString(R.string.tip_no_files_selected)
            )
            return
        }
        if (selected.isEmpty()) {
            ToastUtils.showToast(
                requireContext(),
                requireContext().getString(R.string.tip_no_files_selected)
            )
            return
        }
        // All files are checked before any URI is built, so a single missing file cancels the
        // whole share and the toast names that file.
        for (media in selected) {
            val file = File(media.mediaLocalPath)
            if (!file.exists()) {
                ToastUtils.showToast(
                    requireContext(),
                    file.name + requireContext().getString(R.string.tip_file_not_exist)
                )
                return
            }
        }
        val uris: MutableList<Uri?> = java.util.ArrayList<Uri?>()
        for (media in selected) {
            val file = File(media.mediaLocalPath)
            val uri = if (Build.VERSION.SDK_INT >= 24) {
                FileProvider.getUriForFile(
                    requireContext(), "net.veldedor.videodownloaderapp.fileProvider",
                    file
                )
            } else {
                Uri.fromFile(file)
            }
            uris.add(uri)
        }

        val intent: Intent?
        val isSingleMedia = uris.size <= 1

        if (isSingleMedia) {
            intent = Intent(Intent.ACTION_SEND)
        } else {
            intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        }
        // One file is handed to FileHelper.shareMedia with the selected MediaModel itself.
        if (isSingleMedia) {
            FileHelper.shareMedia(requireContext(), selected[0])
        } else {
            // A wildcard type allows mixed videos, pictures and audio in one send; the chooser
            // lets the user pick the target app each time.
            intent.setType("*/*")
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, java.util.ArrayList<Uri?>(uris))
            requireContext().startActivity(Intent.createChooser(intent, "Share"))
        }
    }

    private fun deleteSelected() {
        val selected = FileManager.getInstance().getSelectedMedia()
        if (selected == null || selected.size == 0) {
            ToastUtils.showToast(
                requireContext(),
                requireContext().getString(R.string.tip_no_files_selected)
            )
            return
        }
        // With three files, the plural message gets 3 as its format argument; a single file uses
        // the fixed singular text.
        val message: String = if (selected.size > 1) {
            requireContext().getString(R.string.tip_delete_files, selected.size)
        } else {
            String.format(requireContext().getString(R.string.tip_delete_file))
        }
        // The action uses the list captured when the dialog was built, not the selection at the
        // time of the confirm tap.
        val action = Runnable {
            val fileManager = FileManager.getInstance()
            val context: Context = requireActivity()
            if (selected.size == 0) {
                ToastUtils.showToast(
                    context,
                    context.getString(R.string.tip_no_files_selected)
                )
            } else {
                for (media in selected) {
                    // Each file is deleted and then unselected, so the shared selection never
                    // points at a removed file.
                    fileManager.deleteMedia(media)
                    fileManager.unselectMedia(media)
                }
            }
            // Leaving edit mode also exits each page's edit state and refreshes the bars and count
            // after the deletion.
            setEditMode(false)
        }
        val builder = AlertDialog.Builder(
            requireContext(),
            R.style.lib_file_manager_AlertDialogButtonAppearance
        )
        val dialog: AlertDialog = builder.setTitle(getString(R.string.title_dialog_warning))
            .setMessage(message)
            .setPositiveButton(
                getString(R.string.confirm)
            ) { dialog, id ->
                action.run()
                dialog?.dismiss()
            }
            .setNegativeButton(getString(R.string.cancel), CancelClickListener)
            .create()
        // The dialog is shown before its views are recoloured, so the message and button views
        // exist by the time the reflection below looks them up.
        dialog.show()
        // 修改 Message 颜色
        val defaultMessageColor = ContextCompat.getColor(requireContext(), R.color.color_999999)
        val defaultConfirmColor = ContextCompat.getColor(requireContext(), R.color.color_FF774D)
        val defaultCancelColor = ContextCompat.getColor(requireContext(), R.color.color_999999)
        // Each colour change has its own try block, so a missing internal field only skips that
        // one view and is logged; the other views are still recoloured.
        try {
            // mAlert is AlertDialog's internal controller; the message view and buttons are read
            // from its private fields by name.
            val mAlertField = AlertDialog::class.java.getDeclaredField("mAlert")
            mAlertField.isAccessible = true
            val mAlert = mAlertField[dialog]
            val mMessageViewField = mAlert.javaClass.getDeclaredField("mMessageView")
            mMessageViewField.isAccessible = true
            val messageView = mMessageViewField[mAlert] as TextView
            messageView.setTextColor(defaultMessageColor)
        } catch (e: IllegalAccessException) {
            GLog.e(e.message)
        } catch (e: NoSuchFieldException) {
            GLog.e(e.message)
        }

        try {
            val mAlertField = AlertDialog::class.java.getDeclaredField("mAlert")
            mAlertField.isAccessible = true
            val mAlert = mAlertField[dialog]
            val mButtonPositiveField = mAlert.javaClass.getDeclaredField("mButtonPositive")
            mButtonPositiveField.isAccessible = true
            val confirmButton = mButtonPositiveField[mAlert] as TextView
            confirmButton.setTextColor(defaultConfirmColor)
        } catch (e: IllegalAccessException) {
            GLog.e(e.message)
        } catch (e: NoSuchFieldException) {
            GLog.e(e.message)
        }

        try {
            val mAlertField = AlertDialog::class.java.getDeclaredField("mAlert")
            mAlertField.isAccessible = true
            val mAlert = mAlertField[dialog]
            val mButtonNegativeField = mAlert.javaClass.getDeclaredField("mButtonNegative")
            mButtonNegativeField.isAccessible = true
            val cancelButton = mButtonNegativeField[mAlert] as TextView
            cancelButton.setTextColor(defaultCancelColor)
        } catch (e: IllegalAccessException) {
            GLog.e(e.message)
        } catch (e: NoSuchFieldException) {
            GLog.e(e.message)
        }
    }

    /**
     * Stateless, so one shared object serves as the cancel handler for every delete dialog.
     */
    private object CancelClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            dialog?.dismiss()
        }
    }

    internal inner class TabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        override fun getItem(position: Int): Fragment {
            // 对 ViewPager 页号位置做一下校验
            val index = if ((position < 0 || 3 < position)) 0 else position
            return fragments[index]
        }

        override fun getPageTitle(position: Int): CharSequence {
            when (position) {
                0 -> return this@FileListFragment.getString(R.string.all)
                1 -> return this@FileListFragment.getString(R.string.video)
                2 -> return this@FileListFragment.getString(R.string.picture)
                3 -> return this@FileListFragment.getString(R.string.audio)
            }
            // Unknown positions get the "all" title, matching the getItem fallback.
            return this@FileListFragment.getString(R.string.all)
        }

        override fun getCount(): Int {
            // Must equal the number of pages added in onViewCreated, since getItem indexes
            // fragments directly.
            return 4
        }
    }
}
