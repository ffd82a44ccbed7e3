/*
 * Shows one image file in a zoomable PhotoView and logs a back-press event tagged with the page
 * that opened it. Callers go through start, which stores the source page in companion state before
 * launching, so onBackPressed reports whatever the most recent start call stored.
 */
package net.veldedor.videodownloaderapp.file.browse

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.github.chrisbanes.photoview.PhotoView

import java.io.File

import me.dt.imageloader.ImageLoader
import me.vd.lib.log.api.IDataTracker

import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.home.search.download.FileDownloadListActivity
import net.veldedor.videodownloaderapp.util.ServiceLocator

class LargeImageActivity : BaseActivity() {
    private var imagePath: String? = null

    companion object {
        /**
         * Shared by every instance in the process; holds the value from the latest start call, or
         * "" if start has not run.
         */
        private var sourcePage:String=""
        fun start(context: Context, imagePath: String) {
            // A MainActivity caller supplies its own file page name, a FileDownloadListActivity
            // caller gives "download_page", and any other context gives "".
            val sourcePage=when (context) {
                is MainActivity -> {
                    context.getFilePageName()
                }
                is FileDownloadListActivity -> {
                    "download_page"
                }
                else -> {
                    ""
                }
            }
            Companion.sourcePage = sourcePage
            val intent = Intent(context, LargeImageActivity::class.java)
            intent.putExtra("imagePath", imagePath)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_browse)
        imagePath = intent.getStringExtra("imagePath")
        // A missing or blank extra leaves the layout on screen with no image loaded.
        if (imagePath == null || imagePath!!.isBlank()) {
            return
        }
        ImageLoader.load(this, File(imagePath!!), findViewById<PhotoView>(R.id.photoView), null)
    }

    override fun onBackPressed() {
        val map = mutableMapOf<String, String>()
        map["page"] = sourcePage
        ServiceLocator.getService(IDataTracker::class.java)
            ?.logEvent("file_picture_back",map)
        super.onBackPressed()
    }
}
