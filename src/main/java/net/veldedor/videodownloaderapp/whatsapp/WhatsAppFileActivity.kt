/*
 * Lists WhatsApp media files (videos and images) from status folders, with pull-to-refresh, a
 * button that launches WhatsApp and a help popup. Both onResume and a swipe gesture call the
 * companion's loadWhatsAppFiles, which scans folders on the IO dispatcher and then, on the main
 * thread, replaces the activity's list, switches between the list and the empty view, and hands
 * the result to the adapter. Because each load assigns a new list, the adapter only sees fresh
 * data through replaceAll.
 */
package net.veldedor.videodownloaderapp.whatsapp

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.log.api.IDataTracker
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.Constants
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.popup.WhatsappGuidePopup

class WhatsAppFileActivity : BaseActivity(), View.OnClickListener {

    private var adapter: WhatsAppFileAdapter? = null
    private var moreDialog: WhatsappGuidePopup? = null

    /**
     * The list handed to the adapter in onCreate; each load replaces this reference instead of
     * filling it.
     */
    private var files = ArrayList<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whatsapp_file)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.vgOpenWhatsApp).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivWhatsAppQuestion).setOnClickListener(this)
        adapter = WhatsAppFileAdapter(files, this)

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@WhatsAppFileActivity, LinearLayoutManager.VERTICAL, false)
            adapter = this@WhatsAppFileActivity.adapter
        }

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(RefreshListener())
    }

    override fun onResume() {
        super.onResume()
        // Posted to the view's queue, so the spinner is turned on and the scan starts after the
        // current resume work finishes; every resume therefore rescans.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
            loadWhatsAppFiles(this)
        }
    }

    private inner class RefreshListener : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            // The swipe gesture has already shown the spinner, so only the scan is started here.
            loadWhatsAppFiles(this@WhatsAppFileActivity)
        }
    }

    override fun onPause() {
        super.onPause()
        // A showing popup is dismissed and dropped on pause, so the next help tap builds a new
        // one; a popup that is not showing is kept.
        moreDialog?.run {
            if (isShowing) {
                dismiss()
                moreDialog = null
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> finish()
            R.id.vgOpenWhatsApp -> {
                try {
                    ServiceLocator.getService(IDataTracker::class.java)?.logEvent("open_whatsapp", null)
                    // If the package is not installed, the launch intent is null and startActivity
                    // throws, which ends in the catch and shows the toast.
                    startActivity(packageManager.getLaunchIntentForPackage("com.whatsapp"))
                } catch (e: Exception) {
                    ToastUtils.showToast(MyApplication.getInstance(), getString(R.string.whatsapp_error_not_install))
                }
            }
            R.id.ivWhatsAppQuestion -> {
                if (moreDialog == null)
                    moreDialog = WhatsappGuidePopup(this)
                moreDialog!!.showAtAnchor(v)
            }
        }
    }

    companion object {
        fun loadWhatsAppFiles(activity: WhatsAppFileActivity) {
            activity.files.clear()
            GlobalScope.launch(Dispatchers.Main) {
                val whatsAppFiles = withContext(Dispatchers.IO) {
                    val files = ArrayList<File>()
                    val whatsAppList = MyApplication.getAppConfig().whatsAppList

                    // With no configured folders, only the default statuses folder is scanned;
                    // otherwise each configured entry is appended to the storage root. listFiles
                    // returns null for a missing or non-directory path, so such paths are skipped.
                    if (whatsAppList.isEmpty()) {
                        val file = File(Constants.whatsAppStatusesDir)
                        file.listFiles()?.run {
                            files.addAll(this)
                        }
                    } else {
                        for (s in whatsAppList) {
                            val file = File(Constants.externalStorageRoot + s)

                            file.listFiles()?.run {
                                files.addAll(this)
                            }
                        }
                    }
                    // ".mp4" is matched ignoring case, so "a.MP4" is kept, but ".jpg" is
                    // case-sensitive, so "a.JPG" is dropped.
                    ArrayList(files.filter {
                        it.name.endsWith(".mp4", true) || it.name.endsWith(".jpg")
                    })
                }

                // Back on the main thread: the spinner stops whether or not files were found.
                activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
                activity.files = whatsAppFiles
                // With no files, the list and help icon are hidden and the empty view is shown;
                // otherwise the reverse.
                if (activity.files.isEmpty()) {
                    activity.findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.VISIBLE
                    activity.findViewById<ImageView>(R.id.ivWhatsAppQuestion).visibility = View.GONE
                    activity.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                } else {
                    activity.findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.GONE
                    activity.findViewById<ImageView>(R.id.ivWhatsAppQuestion).visibility = View.VISIBLE
                    activity.findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                }
                activity.adapter?.replaceAll(activity.files)
            }
        }
    }
}
