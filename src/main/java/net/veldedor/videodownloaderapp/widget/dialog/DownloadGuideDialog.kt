/*
 * Dialog that shows a media item's name, source, size and thumbnail before download. Callers set
 * the internal fields before it is shown, because createContentView reads them when the view is
 * built. The thumbnail comes from thumbUrl, or is generated in the background from pageUrl when
 * thumbUrl is blank. Below the media info it shows either an import-flow promotion row that opens
 * a URL, or a native ad loaded through IAdController.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.vd.lib.ad.api.IAdController
import me.vd.lib.log.api.IDataTracker

import net.shared.util.FileSizeFormatter
import net.shared.util.VideoThumbnail
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.other.AdHelper
import net.veldedor.videodownloaderapp.util.ServiceLocator

/**
 * description: 下载引导弹窗，展示媒体名称、来源、大小及缩略图
 */
class DownloadGuideDialog : BottomFragmentDialog() {
    /**
     * Filled in by the caller before showing; changes made after the view is built are not
     * reflected.
     */
    internal var fileName: String = ""
    internal var mediaSize: Long = 0
    internal var sourceName: String = ""
    internal var mediaName: String = ""
    internal var thumbUrl: String? = null
    internal var pageUrl: String = ""
    internal var thumbnailView: ImageView? = null
    
    override fun createContentView(): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.dialog_download_guide, null)
        
        view.findViewById<View>(R.id.tvDownloadCancel).setOnClickListener(CancelClickListener(this))
        view.findViewById<View>(R.id.tvDownloadStart).setOnClickListener(StartClickListener(this))
        view.findViewById<TextView>(R.id.tvDownloadMediaName).text = mediaName
        view.findViewById<TextView>(R.id.tvDownloadMediaFrom).text = sourceName
        // Size shows only when it is positive and fileName contains "mp4" anywhere. For example,
        // 1048576 with "clip.mp4" shows the formatted size, while the same size with "clip.webm"
        // hides it.
        if (mediaSize <= 0 || !fileName.contains("mp4")) {
            view.findViewById<TextView>(R.id.tvDownloadMediaSize).visibility = View.GONE
            view.findViewById<TextView>(R.id.tvDownloadMediaSize).text = context?.getString(R.string.unknown)
        } else {
            view.findViewById<TextView>(R.id.tvDownloadMediaSize).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvDownloadMediaSize).text = FileSizeFormatter.formatFileSize(mediaSize)
        }
        // Kept in a field so the coroutine below can load into it after the background work
        // returns.
        thumbnailView = view.findViewById(R.id.ivDownloadMediaType)
        if (thumbUrl.isNullOrBlank()) {
            // 没有缩略图地址时，在后台根据页面地址生成视频缩略图
            GlobalScope.launch(Dispatchers.Main) {
                // The thumbnail is built inside withContext(Dispatchers.IO). The view updates
                // below run after it returns, on Main.
                val thumb = withContext(Dispatchers.IO) {
                    VideoThumbnail.createVideoThumbnail(pageUrl)
                }
                // The progress bar stays visible until thumbnail generation returns. GlobalScope
                // is not tied to the dialog's lifecycle, so this update still runs if the dialog
                // was dismissed in the meantime.
                view.findViewById<ProgressBar>(R.id.pbLoadingThumb).visibility = View.GONE
                ImageLoader.load(context, thumb, thumbnailView, ImageLoadOptions.Builder().apply {
                    // The video icon serves as both placeholder and error image, so a failed
                    // thumbnail still shows a media icon.
                    placeholderResId = R.mipmap.icon_media_type_video
                    errorResId = R.mipmap.icon_media_type_video
                }.build())
                
            }
        } else {
            // With a thumbnail URL there is nothing to generate, so the progress bar is hidden at
            // once.
            view.findViewById<ProgressBar>(R.id.pbLoadingThumb).visibility = View.GONE
            ImageLoader.load(context, thumbUrl, thumbnailView, ImageLoadOptions.Builder().apply {
                placeholderResId = R.mipmap.icon_media_type_video
                errorResId = R.mipmap.icon_media_type_video
            }.build())
        }
        // The promotion row and the native ad are exclusive: when the import flow is enabled only
        // the row is set up; otherwise the ad is requested into fl_ad.
        if (ImportFlowConfigHelper.isImportFlowEnabled()) {
            view.findViewById<ConstraintLayout>(R.id.cl_diversion_root).visibility = View.VISIBLE
            view.findViewById<ImageView>(R.id.iv_ad_tag).visibility = if (ImportFlowConfigHelper.isShowAd()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // Unlike DiversionDialog, clicking this row opens the URL without dismissing the
            // dialog.
            view.findViewById<ConstraintLayout>(R.id.cl_diversion_root).setOnClickListener {
                val tracker = ServiceLocator.getService(IDataTracker::class.java)
                tracker?.logEvent("gp002_download_ad003", null)
                AdHelper.openUrl(context!!, ImportFlowConfigHelper.getImportFlowUrl())
            }
        } else {
            // The cast requires the dialog's context to be an Activity; if ServiceLocator has no
            // ad controller, no ad is loaded.
            ServiceLocator.getService(IAdController::class.java)?.loadNativeAd(
                context as Activity,
                4002,
                2,
                view.findViewById<FrameLayout>(R.id.fl_ad)
            )
        }
        return view
    }
}
