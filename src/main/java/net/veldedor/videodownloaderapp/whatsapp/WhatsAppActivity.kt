/*
 * Shows the image and video files found in WhatsApp status folders as a list, reloading them on
 * every resume and on pull-to-refresh. Loading runs on the IO dispatcher, then resumes on the main
 * thread to stop the spinner, swap the empty view or list into view, and hand the new list to the
 * adapter. The folders come from the app config, or a default folder when the config lists none.
 */
package net.veldedor.videodownloaderapp.whatsapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import java.io.File

class WhatsAppActivity:BaseActivity(), View.OnClickListener {
    companion object{
        fun start(context: Context){
            val intent = Intent(context,WhatsAppActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Nullable only until onCreate builds it; later loads reach the list through this reference.
     */
    private var adapter: WhatsAppFileAdapter? = null
    /**
     * The adapter is built with this initial list, but each load assigns a new list here and
     * passes it on with replaceAll.
     */
    private var files = ArrayList<File>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_whatsapp_file)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.vgOpenWhatsApp).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivWhatsAppQuestion).setOnClickListener(this)

        adapter = WhatsAppFileAdapter(files,this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this,RecyclerView.VERTICAL,false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(RefreshListener())
    }

    override fun onClick(v: View) {
        when(v.id){
            R.id.ivBack ->{
                finish()
            }
            R.id.vgOpenWhatsApp ->{
                // getLaunchIntentForPackage returns null when WhatsApp is not installed, so the
                // launch goes wrong and the catch shows the not-installed toast.
                try {
                    val dataTracker = ServiceLocator.getService(IDataTracker::class.java)
                    dataTracker?.logEvent("open_whatsapp",null)
                    val intent = packageManager.getLaunchIntentForPackage("com.whatsapp")
                    startActivity(intent)
                }catch (e:Exception){
                    ToastUtils.showToast(MyApplication.get(),getString(R.string.whatsapp_error_not_install))
                }
            }
            R.id.ivWhatsAppQuestion->{
                WhatsappGuidePopup(this).showAtAnchor(v)
            }
        }
    }

    /**
     * Pull-to-refresh runs the same load as onResume.
     */
    inner class RefreshListener:SwipeRefreshLayout.OnRefreshListener{
        override fun onRefresh() {
            loadWhatsAppFiles()
        }
    }

    override fun onResume() {
        super.onResume()
        // Posting to the view's queue delays showing the spinner and loading until the view can
        // handle it, so the list is rebuilt each time the screen returns.
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).post {
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(true)
            loadWhatsAppFiles()
        }
    }

    private fun loadWhatsAppFiles(){
        files.clear()
        GlobalScope.launch(Dispatchers.Main) {
            val fileList = withContext(Dispatchers.IO){
                val fileList = ArrayList<File>()
                val whatsAppList = MyApplication.getAppConfig().whatsAppList
                // Without configured folders, fall back to the default statuses folder
                if (whatsAppList.isEmpty()) {
                    val whatsAppStatuses = File(Constants.whatsAppStatusesDir)
                    // listFiles returns null for a missing or unreadable folder, which is then
                    // skipped.
                    whatsAppStatuses.listFiles()?.let { fileList.addAll(it) }
                } else {
                    for (path in whatsAppList) {
                        // The configured entry is appended to the storage root unchanged, so any
                        // separator must already be part of the entry.
                        val filePath = Constants.externalStorageRoot + path
                        val file = File(filePath)
                        file.listFiles()?.let { fileList.addAll(it) }
                    }
                }
                // ".mp4" is matched ignoring case but ".jpg" is not, so "a.MP4" is kept while
                // "b.JPG" is dropped.
                fileList.filter { file -> file.name.endsWith(".mp4",true)||file.name.endsWith(".jpg") }
            }
            findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setRefreshing(false)
            files = ArrayList(fileList)
            // When nothing is found, the empty view replaces both the list and the help icon;
            // otherwise they swap back.
            if (files.isEmpty()){
                findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.ivWhatsAppQuestion).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
            }else{
                findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.GONE
                findViewById<ImageView>(R.id.ivWhatsAppQuestion).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            }
            adapter?.replaceAll(files)
        }
    }
}
