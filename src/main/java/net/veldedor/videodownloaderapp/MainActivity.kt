/*
 * Runs the app's main screen: a bottom tab bar that swaps home, search and file-list fragments in
 * one container, a side drawer menu and a music mini-player. On creation it registers network and
 * package-change receivers, starts cached video ad playback, finds fragments again by tag after
 * recreation and, if location permission is held, sends the location to fetch an ad id list. Each
 * resume with permissions granted runs the version check at most once per instance, then, after a
 * short delay, the clipboard TikTok link check and the rate-dialog check. The
 * hasShowResumeCheckDialog flag is shared by these checks, so that once one of them shows
 * something, the later ones in that resume pass stay silent.
 */
package net.veldedor.videodownloaderapp

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentTransaction
import androidx.viewpager.widget.ViewPager
import com.elrania.adlibrary.ad.strategy.VideoAdManager
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.dt.libbase.json.JsonUtils
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.audio.player.event.FinishAudioPlayerEvent
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.browser.search.SearchFragment
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.shared.util.DensityUtils
import net.shared.util.StatusBarUtils
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.broadcast.NetworkBroadcast
import net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark.TikTokWatermarkParser
import net.veldedor.videodownloaderapp.file.FileListFragment
import net.veldedor.videodownloaderapp.file.browse.player.music.PlaybackSource
import net.veldedor.videodownloaderapp.home.HomeFragment
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.model.BaseResponse
import net.veldedor.videodownloaderapp.model.event.CloseWebviewEvent
import net.veldedor.videodownloaderapp.model.home.HomeHeaderTikTokModel
import net.veldedor.videodownloaderapp.model.vo.VersionVo
import net.veldedor.videodownloaderapp.model.vo.request.RequestRiskAdType
import net.veldedor.videodownloaderapp.network.ApiClient
import net.veldedor.videodownloaderapp.network.BaseObserver
import net.veldedor.videodownloaderapp.other.ADManager
import net.veldedor.videodownloaderapp.other.InstallApkReceiver
import net.veldedor.videodownloaderapp.update.UpdateDialogManager
import net.veldedor.videodownloaderapp.update.VersionFetcher
import net.veldedor.videodownloaderapp.util.ClipboardUtil
import net.veldedor.videodownloaderapp.util.LocationUtil
import net.veldedor.videodownloaderapp.util.PermissionUtil
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.util.StringDecoder
import net.veldedor.videodownloaderapp.util.UrlFilter
import net.veldedor.videodownloaderapp.watermark.MiddlePageActivity
import net.veldedor.videodownloaderapp.widget.HomeTabLayout
import net.veldedor.videodownloaderapp.widget.dialog.RateDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * The drawer listener callbacks below are empty; the drawer is opened and closed by the layout and
 * by onBackPressed.
 */
class MainActivity : BaseActivity(), DrawerLayout.DrawerListener {
    /**
     * The three fragment fields stay null until switchTab first adds that fragment or onCreate
     * finds it again after recreation; hideAllFragments and onBackPressed skip null ones.
     */
    private var homeFragment: HomeFragment? = null
    private var fileListFragment: FileListFragment? = null
    private var searchFragment: SearchFragment? = null
    /**
     * Time of the last back press that did not exit, compared against a 2000 ms window in
     * onBackPressed.
     */
    private var lastBackPressTime: Long = 0

    private val networkReceiver = NetworkBroadcast()
    /**
     * Shows the permission request dialog in onResume when permissions are missing, and dismisses
     * it on resume and destroy.
     */
    private val locationHelper = PermissionUtil()
    private val apkInstallReceiver = InstallApkReceiver()
    /**
     * Given to every update dialog; confirming it reruns checkOnResume, so the clipboard and rate
     * checks still happen after the update dialog closes.
     */
    private val updateDialogListener = UpdateDialogListener(this)

    /**
     * Gates the rate dialog. onStart sets it from the previous activity's name, and a first back
     * press forces it to true.
     */
    private var returnedFromPlayer = false

    /**
     * Set before the fetch starts, so the version check runs at most once per activity instance,
     * even if the request fails.
     */
    private var hasCheckedVersionUpdate = false

    /**
     * Reset at the start of each checkOnResume. Set when a clipboard link is handled or the rate
     * dialog is shown, so later dialogs in the same pass return early.
     */
    private var hasShowResumeCheckDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        StatusBarUtils.setTransparentStatusBar(this)

        // This receiver and the package receiver are unregistered in onDestroy; unregistering one
        // that was never registered throws IllegalArgumentException, so the two must stay paired.
        registerReceiver(networkReceiver, IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"))
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED);
            addAction(Intent.ACTION_PACKAGE_REPLACED); //替换
            addAction(Intent.ACTION_PACKAGE_REMOVED); //卸载
            // Package broadcasts carry a package: data URI, and a filter with no data scheme does
            // not match intents that carry data.
            addDataScheme("package"); //必须添加这行
        }
        registerReceiver(apkInstallReceiver, intentFilter)

        val adManager = ADManager.getInstance()
        // The ad manager is set up and its listener taken from ADManager before the layout is
        // inflated; playCachedVideo runs right away.
        VideoAdManager.Holder.instance.apply {
            init(this@MainActivity)
            listener = adManager.listener
            playCachedVideo()
        }

        setContentView(R.layout.activity_main)
        // The tab listener is installed before selectTab(0), so that selecting the first tab goes
        // through switchTab.
        homeTabLayout.tabChangeListener = HomeTabListener(this)
        drawerLayout.addDrawerListener(this)
        // One click listener serves every drawer row; the handler tells the rows apart.
        val menuClickHandler = MainMenuClickHandler(this, col_root)
        menuClickHandler.rootView.findViewById<View>(R.id.vgBookMark).setOnClickListener(menuClickHandler.clickListener)
        menuClickHandler.rootView.findViewById<View>(R.id.vgLanguages).setOnClickListener(menuClickHandler.clickListener)
        menuClickHandler.rootView.findViewById<View>(R.id.vgHistory).setOnClickListener(menuClickHandler.clickListener)
        menuClickHandler.rootView.findViewById<View>(R.id.vgSettings).setOnClickListener(menuClickHandler.clickListener)
        menuClickHandler.rootView.findViewById<View>(R.id.vgFeedBack).setOnClickListener(menuClickHandler.clickListener)
        menuClickHandler.rootView.findViewById<View>(R.id.vgVersion).setOnClickListener(menuClickHandler.clickListener)
        menuClickHandler.rootView.findViewById<View>(R.id.vgRateUs).setOnClickListener(menuClickHandler.clickListener)
        menuClickHandler.rootView.findViewById<View>(R.id.vgInstructions).setOnClickListener(menuClickHandler.clickListener)
        menuClickHandler.rootView.findViewById<View>(R.id.vgDiversion).setOnClickListener(menuClickHandler.clickListener)

        val tvVersion = menuClickHandler.rootView.findViewById<TextView>(R.id.tvVersion)
        menuClickHandler.rootView.findViewById<TextView>(R.id.tvLanguage).text =
            LanguageManager.instance.getLanguageName(LanguageManager.getCurrentLanguage())
        if ("4340".isNotEmpty())
            tvVersion.text = "1.0.8.4340"
        else
            tvVersion.text = "1.0.8"

        // The player is set up here because onResume and onPause call musicView.controller.
        musicView.initPlayer(this)

        // After recreation the FragmentManager restores the fragments itself. Finding them by the
        // same tags switchTab uses stops switchTab from adding duplicates. The edit-mode listener
        // is not restored with the fragment, so it is attached again here.
        if (savedInstanceState != null) {
            homeFragment = supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as? HomeFragment?
            fileListFragment = (supportFragmentManager.findFragmentByTag("TAG_MAIN_FILE") as? FileListFragment?)
                ?.also { it.editModeListener = FileListCallback(this) }
            searchFragment = supportFragmentManager.findFragmentByTag("TAG_MAIN_SEARCH") as? SearchFragment?
        }

        // Starts on the home tab, index 0 in switchTab.
        homeTabLayout.selectTab(0)

        // Only runs with permissions granted; onResume calls it again, and hasCheckedVersionUpdate
        // keeps it to one fetch.
        if (PermissionUtil.checkPermissions(this)) {
            checkVersionUpdate()
        }
        // Needed for onMessageEvent; unregistered in onDestroy.
        EventBus.getDefault().register(this)

        // From Android M on, location is requested only if fine or coarse permission is already
        // granted. Below M, permissions are granted at install, so the request always runs. In
        // both cases a failure sends 0.0, 0.0, and a null location passes nulls that requestRKAd
        // turns into 0.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            ) {
                LocationUtil.requestLocation(this, object : LocationUtil.LocationCallback {
                    override fun onLocation(location: Location?) {
                        GLog.d("get location success $location")
                        requestRKAd(location?.latitude, location?.longitude)
                    }

                    override fun onLocationError(error: String?) {
                        GLog.d("get location failed = $error")
                        requestRKAd(0.0, 0.0)
                    }
                })
            }
        } else {
            LocationUtil.requestLocation(this, object : LocationUtil.LocationCallback {
                override fun onLocation(location: Location?) {
                    GLog.d("get location success $location")
                    requestRKAd(location?.latitude, location?.longitude)
                }

                override fun onLocationError(error: String?) {
                    GLog.d("get location failed = $error")
                    requestRKAd(0.0, 0.0)
                }
            })
        }
    }

    /**
     * Posts the device id, coordinates and app version on the IO dispatcher and awaits the reply;
     * any exception is caught and only its message is kept. Back on the main thread, the id list
     * is stored only when the response says success. For example, a network error leaves
     * baseResponse null, so the error is logged and the stored list is unchanged.
     */
    private fun requestRKAd(latitude: Double?, longitude: Double?) {
        launch(Dispatchers.IO) {
            var errorMsg = ""
            // A var captured by the coroutine lambdas cannot be smart-cast, hence the !! checks
            // below.
            var baseResponse: BaseResponse<List<Int>>? = null
            try {
                val reqType = RequestRiskAdType().apply {
                    deviceId = MyApplication.get().deviceModel.deviceId
                    this.latitude = latitude ?: 0.0
                    this.longitude = longitude ?: 0.0
                    appVer = "1.0.8"
                }

                baseResponse = ApiClient.getCoroutineApi().fetchAdConfig(reqType.requestBody).await()
            } catch (e: Exception) {
                errorMsg = e.message.toString()
            }

            withContext(Dispatchers.Main) {
                if (baseResponse != null && baseResponse!!.isSuccess) {
                    MyApplication.setIdList(baseResponse!!.data)
                } else {
                    GLog.d("getRkAd error = $errorMsg")
                }
            }
        }
    }

    /**
     * Runs before onResume, so checkRateDialog sees the new value. For example, coming back from
     * VideoPlayerActivity sets it to true, and coming back from any other screen sets it to false.
     */
    override fun onStart() {
        super.onStart()
        val activityName = MyApplication.get().activityStack.preActivityName
        returnedFromPlayer = activityName.contains("WebviewActivity") || activityName.contains("VideoPlayerActivity")
    }

    /**
     * The order matters. If permissions are missing, only the permission dialog is shown and every
     * other check is skipped until a later resume. Otherwise the device id is refreshed, the
     * one-time version check runs, any permission dialog is dismissed, and then the delayed
     * clipboard and rate checks run.
     */
    override fun onResume() {
        super.onResume()
        musicView.controller?.resume()
        if (!PermissionUtil.checkPermissions(this)) {
            locationHelper.requestPermissionsWithDialog(this)
        } else {
            MyApplication.get().deviceModel.updateDeviceUniqueId()
            checkVersionUpdate()
            locationHelper.dismissDialogs()
            checkOnResume()
        }
    }

    override fun onPause() {
        super.onPause()
        musicView.controller?.pause()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Clears the flag so each resume, or each confirm of the update dialog, can show one dialog.
     * The 500 ms wait happens before the clipboard is read, and both checks then run on the main
     * thread, clipboard first.
     */
    private fun checkOnResume() {
        hasShowResumeCheckDialog = false
        launch {
            withContext(Dispatchers.IO) {
                delay(500)
            }
            withContext(Dispatchers.Main) {
                handleClipboardLink(this@MainActivity)
                checkRateDialog(true)
            }
        }
    }

    /**
     * Does nothing while the update dialog is up. Otherwise it needs a trimmed clipboard text that
     * is non-empty, a valid URL and on a TikTok domain. The flag is set before the home screen is
     * touched, so the rate check that follows is skipped even when the home fragment does not
     * exist yet.
     */
    private fun handleClipboardLink(activity: MainActivity) {
        if (UpdateDialogManager.isShown()) {
            GLog.d("isShowingUpdateDialog true")
            return
        }

        val url = ClipboardUtil.getClipboardUrl(activity).trim()
        if (url.isEmpty() || !UrlFilter.isValidUrl(url) ||
            !MiddlePageActivity.TikTokUrlChecker.containsTiktokDomain(url)) {
            return
        }

        hasShowResumeCheckDialog = true
        val params: MutableMap<String, String> = mutableMapOf()
        params["item_ID"] = url
        ServiceLocator.getService(IDataTracker::class.java)?.logEvent("tiktok_link_auto_paste", params)

        // With no home fragment the event is still logged, but nothing is filled in.
        val homeFragment = activity.homeFragment ?: return
        val items = homeFragment.items

        // The URL is written only when the first list item is the TikTok header.
        // notifyItemChanged(0) rebinds the header.
        if (items.isNotEmpty() && items[0] is HomeHeaderTikTokModel) {
            (items[0] as HomeHeaderTikTokModel).tiktokUrl = url

            homeFragment.adapter?.apply {
                notifyItemChanged(0)

                // This return leaves handleClipboardLink as a whole, so a URL already in the
                // parsed cache is shown but not handed to the header holder again.
                if (TikTokWatermarkParser.Companion.ParsedUrlCache.contains(url)) {
                    return
                }

                headerHolder?.updateTiktokUrl(url)
            }
        }
    }

    /**
     * A resume pass that already showed a dialog, or an entry not following a player or a back
     * press, skips this check. After that the user must not have rated, the show count must be
     * under maxShowRateTime, showTimeInterval days must have passed since the last show, and
     * openTime must lie in the inclusive range with downloadCount strictly above the limit. For
     * example, with an interval of 3 the wait is 3*24*60*60*1000 = 259,200,000 ms, and with a
     * limit of 1 a downloadCount of 1 fails.
     */
    private fun checkRateDialog(isFromResume: Boolean) {
        if (isFromResume && hasShowResumeCheckDialog) {
            GLog.d("checkRate hasShowResumeCheckDialog true")
            return
        }
        if (!returnedFromPlayer) {
            return
        }
        var canShow = false
        if (!MmkvManager.SingletonHolder.getInstance().getBoolean("KEY_HAS_RATE_US", false)) {
            val showCount = MmkvManager.SingletonHolder.getInstance().getInt("KEY_RATE_US_DIALOG_SHOW_COUNT")
            // Starting from a count of 0, this allows maxShowRateTime shows in all. For
            // example, a limit of 2 allows counts 0 and 1.
            if (showCount < MyApplication.get().appConfig.appraiseConfig.maxShowRateTime) {
                val lastShowTime = MmkvManager.SingletonHolder.getInstance().getLong("KEY_SHOW_RATE_DIALOG_TIME", 0L)
                if (System.currentTimeMillis() >=
                    lastShowTime + MyApplication.get().appConfig.appraiseConfig.showTimeInterval * 24 * 60 * 60 * 1000
                ) {
                    val downloadCount = BrowserDownloader.getInstance().downloadCount
                    val openTime = MmkvManager.SingletonHolder.getInstance().getInt("KEY_OPEN_TIME")
                    canShow = openTime >= MyApplication.get().appConfig.appraiseConfig.minOpenTime
                            && openTime <= MyApplication.get().appConfig.appraiseConfig.maxOpenTime
                            && downloadCount > MyApplication.get().appConfig.appraiseConfig.download
                }
            }
        }
        if (canShow) {
            ServiceLocator.getService(IDataTracker::class.java)?.logEvent("rate_us_exposure", null)

            // The time and count are recorded before the dialog is shown, so a dialog that is
            // dismissed still counts toward maxShowRateTime.
            MmkvManager.SingletonHolder.getInstance().put("KEY_SHOW_RATE_DIALOG_TIME", System.currentTimeMillis())
            val showCount = MmkvManager.SingletonHolder.getInstance().getInt("KEY_RATE_US_DIALOG_SHOW_COUNT")
            MmkvManager.SingletonHolder.getInstance().put("KEY_RATE_US_DIALOG_SHOW_COUNT", showCount + 1)
            hasShowResumeCheckDialog = true
            val dialog = RateDialog()
            dialog.show(supportFragmentManager, "rateDialog")
        }
    }

    /**
     * Only adds hide operations; the caller shows or adds one fragment and commits.
     */
    private fun hideAllFragments(transaction: FragmentTransaction) {
        homeFragment?.let { transaction.hide(it) }
        fileListFragment?.let { transaction.hide(it) }
        searchFragment?.let { transaction.hide(it) }
    }

    override fun onDrawerClosed(drawerView: View) {
    }

    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
    }

    /**
     * Back is handled in this order: a visible file list first (it returns true if it used the
     * press), then an open drawer, then exit on a second press within 2000 ms. For example,
     * presses at 0 and 1500 ms exit, while presses at 0 and 2500 ms count as two first presses. A
     * first press also checks the rate dialog with isFromResume false, so the resume flag does not
     * block it.
     */
    override fun onBackPressed() {
        var handled = false
        fileListFragment?.let {
            if (it.isVisible) {
                handled = it.onBackPressed()
            }
        }
        if (handled) return

        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return
        }

        if (System.currentTimeMillis() - lastBackPressTime < 2000) {
            finish()
        } else {
            lastBackPressTime = System.currentTimeMillis()
            returnedFromPlayer = true
            checkRateDialog(false)
        }
    }

    /**
     * Skipped if a resume-pass dialog is already showing, and never repeated in this instance once
     * started.
     */
    private fun checkVersionUpdate() {
        if (hasShowResumeCheckDialog) {
            GLog.d("hasShowResumeCheckDialog true")
            return
        }
        if (hasCheckedVersionUpdate) {
            GLog.d("hasCheckVersionUpdate true")
            return
        }
        hasCheckedVersionUpdate = true
        VersionFetcher.fetchVersion(VersionCheckCallback(this, this))
    }

    /**
     * Forwards tab taps to switchTab in the companion.
     */
    private class HomeTabListener(private val activity: MainActivity) :
        HomeTabLayout.TabChangeListener {
        override fun onTabChanged(index: Int) {
            switchTab(activity, index)
        }
    }

    private class UpdateDialogListener(private val activity: MainActivity) : UpdateDialogManager.ConfirmListener {
        override fun onConfirm() {
            activity.checkOnResume()
        }
    }

    /**
     * Base64-decodes the response and parses it as JSON into VersionVo. Then, on the main thread,
     * it stops if another dialog was shown meanwhile. If showDialog is set, the dialog always
     * shows. Otherwise it shows only for a valid current version that is forced, or that differs
     * from the ignored version code. For example, an ignored code of 108 hides version 108 but not
     * 109.
     */
    private class VersionCheckCallback(private val activity: MainActivity, context: Context) : BaseObserver<String>(context) {

        override fun onSuccess(responseData: String?) {
            super.onSuccess(responseData)
            if (responseData != null) {
                val decodedData = StringDecoder.decodeBase64(responseData)
                val beanData = JsonUtils.fromJson(decodedData, VersionVo::class.java)
                activity.launch {
                    withContext(Dispatchers.Main) {
                        if (activity.hasShowResumeCheckDialog) {
                            return@withContext
                        }
                        val context = activity
                        val confirmListener = activity.updateDialogListener

                        if (beanData.showDialog) {
                            UpdateDialogManager.showUpdateDialog(beanData, context, confirmListener)
                        } else {
                            val ignoreVersion = MmkvManager.SingletonHolder.getInstance().getInt("KEY_IGNORE_VERSION")
                            if (UpdateDialogManager.isCurVersionValid(beanData)) {
                                if (UpdateDialogManager.isForceVersion(beanData)) {
                                    UpdateDialogManager.showUpdateDialog(beanData, context, confirmListener)
                                } else {
                                    val showDialog = ignoreVersion != beanData.curVersionCode
                                    if (showDialog) {
                                        UpdateDialogManager.showUpdateDialog(beanData, context, confirmListener)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receivers and the EventBus subscription are released, open web views are told to close
     * through CloseWebviewEvent, and dialogs are dismissed before super.onDestroy.
     */
    override fun onDestroy() {
        unregisterReceiver(networkReceiver)
        unregisterReceiver(apkInstallReceiver)
        EventBus.getDefault().post(CloseWebviewEvent())
        EventBus.getDefault().unregister(this)

        musicView.visibility = View.GONE
        UpdateDialogManager.dismissIgnoring()
        locationHelper.dismissDialogs()

        super.onDestroy()
    }

    companion object {

        /**
         * All fragment changes go into one transaction. For indexes 0 to 2, every fragment is
         * hidden and the chosen one is shown, or created and added under the tag onCreate looks
         * up. Any other index commits an empty transaction. commitAllowingStateLoss does not throw
         * after the state is saved, but the change can then be lost if the activity is restored.
         */
        private fun switchTab(activity: MainActivity, index: Int) {
            val transaction = activity.supportFragmentManager.beginTransaction()
            when (index) {
                0 -> {
                    activity.hideAllFragments(transaction)
                    activity.homeFragment?.let { transaction.show(it) } ?: run {
                        HomeFragment().also {
                            activity.homeFragment = it
                            transaction.add(R.id.vgContainer, it, "TAG_MAIN_HOME")
                        }
                    }
                }
                1 -> {
                    activity.hideAllFragments(transaction)
                    activity.searchFragment?.let { transaction.show(it) } ?: run {
                        SearchFragment().also {
                            activity.searchFragment = it
                            transaction.add(R.id.vgContainer, it, "TAG_MAIN_SEARCH")
                        }
                    }
                }
                2 -> {
                    activity.hideAllFragments(transaction)
                    activity.fileListFragment?.let { transaction.show(it) } ?: run {
                        FileListFragment().also {
                            activity.fileListFragment = it
                            it.editModeListener = FileListCallback(activity)
                            transaction.add(R.id.vgContainer, it, "TAG_MAIN_FILE")
                        }
                    }
                }
            }
            transaction.commitAllowingStateLoss()
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the top and finishes the
         * activities above it, instead of stacking a second copy.
         */
        fun start(context: Context) {
            val intent = Intent(context, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            context.startActivity(intent)
        }
    }
    /**
     * In edit mode the tab bar height is set to 1 px, and otherwise back to 56 dp.
     */
    private class FileListCallback(private val activity: MainActivity) : FileListFragment.EditModeListener {
            override fun onEditModeChanged(isEditMode: Boolean) {
                activity.homeTabLayout.layoutParams.height = if (isEditMode) 1 else DensityUtils.dp2px(activity, 56f)
            }
        }

    /**
     * Delivered on the main thread through the EventBus registration in onCreate, and logs the
     * current playback URL as the page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: FinishAudioPlayerEvent?) {
        GLog.d("FinishAudioPlayerEvent ")
        val params: MutableMap<String, String> = mutableMapOf()
        params["page"] = PlaybackSource.currentUrl
        ServiceLocator.getService(IDataTracker::class.java)?.logEvent(
                "file_audio_back",
                params
            )
    }

    /**
     * Maps the file pager's current page to an event page name: 0 all, 1 video, 2 picture, 3
     * audio. It returns an empty string when there is no file fragment or the index is unknown.
     * requireView throws IllegalStateException if the fragment exists but its view is not created.
     */
    fun getFilePageName(): String {
        val viewPager = fileListFragment?.requireView()?.findViewById<ViewPager>(R.id.viewPager)
        return when (viewPager?.currentItem) {
            0 -> "file_all_page"
            1 -> "file_video_page"
            2 -> "file_picture_page"
            3 -> "file_audio_page"
            else -> ""
        }
    }
}
