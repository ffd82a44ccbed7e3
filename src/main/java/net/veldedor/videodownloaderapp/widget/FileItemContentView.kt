/*
 * Shows one media file as a list row: thumbnail, name, album, size in MB, an optional duration,
 * and a progress bar with a speed or status label. Callers pick a bind method by model type
 * (video, picture, audio or generic media). Each loads the thumbnail its own way and then calls
 * bindInfo for the shared text fields. setProgress and setStatusWithSpeed take integer status
 * codes and are called separately; status 4 fills the bar and hides the bar and speed views. Video
 * binding also asks DownloadTaskLookup for the status.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide

import java.io.File

import me.dt.imageloader.ImageLoader

import net.shared.util.FileSizeFormatter
import net.shared.util.TimeUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.DownloadTaskLookup
import net.veldedor.videodownloaderapp.model.file.AudioModel
import net.veldedor.videodownloaderapp.model.file.MediaModel
import net.veldedor.videodownloaderapp.model.file.PictureModel
import net.veldedor.videodownloaderapp.model.file.VideoModel
import net.veldedor.videodownloaderapp.util.image.AudioCoverModelLoader

class FileItemContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {

    private val thumbView: ImageView
    private val typeIcon: ImageView
    private val nameView: TextView
    private val fromView: TextView
    private val timeView: TextView
    private val totalSizeView: TextView
    private val speedView: TextView
    /**
     * The id comes from the ad library's R class, so the inflated layout must contain a view with
     * that id.
     */
    private val progressBar: ProgressBar
    init {
        // inflate with this as the parent attaches the layout, so root is this view and the
        // lookups below find its children.
        val root = inflate(context, R.layout.view_file_item_content, this)
        thumbView = root.findViewById(R.id.ivMediaThumb)
        typeIcon = root.findViewById(R.id.ivMediaTypeIcon)
        nameView = root.findViewById(R.id.tvMediaName)
        fromView = root.findViewById(R.id.tvMediaFrom)
        timeView = root.findViewById(R.id.tvMediaTime)
        totalSizeView = root.findViewById(R.id.tvMediaTotalSize)
        speedView = root.findViewById(R.id.tvDownloadSpeed)
        progressBar = root.findViewById(me.vd.lib.ad.R.id.progressBar)
    }

    fun setProgress(percent: Int, status: Int) {
        var progress = percent
        if (progress < 0) {
            progress = 0
        } else if (progress > 100) {
            progress = 100
        }
        // Status 4 shows a full bar; otherwise 100 is shown as 98
        if (status != 4) {
            progress = if (progress == 100) 98 else progress
        } else {
            // Percent 40 with status 4 still shows 100, because this branch ignores the value.
            progress = 100
        }
        progressBar.setProgress(progress)
    }

    fun setStatusWithSpeed(status: Int, speed: Long?) {
        // Each listed code sets both visibilities and the label color, so the row's earlier state
        // is overwritten. Any other code changes nothing.
        when (status) {
            // Statuses 0 and 1 show the formatted speed per second in blue. The other listed codes
            // replace it with fixed text or hide it.
            0, 1 -> {
                progressBar.visibility = VISIBLE
                speedView.visibility = VISIBLE
                speedView.text =
                    "${FileSizeFormatter.formatFileSize(speed!!)}/s "
                speedView.setTextColor(
                    ContextCompat.getColor(context, R.color.color_4FB6FF)
                )
            }
            2, 3 -> {
                progressBar.visibility = VISIBLE
                speedView.visibility = VISIBLE
                speedView.text = context.getString(R.string.tip_download_stop)
                speedView.setTextColor(
                    ContextCompat.getColor(context, R.color.color_bbbbbb)
                )
            }
            5 -> {
                progressBar.visibility = VISIBLE
                speedView.visibility = VISIBLE
                speedView.text = context.getString(R.string.tip_download_failed)
                speedView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_FB4E20
                    )
                )
            }
            // The label is hidden but its text is kept, so it still holds whatever the previous
            // status set.
            4 -> {
                progressBar.visibility = GONE
                speedView.visibility = GONE
                speedView.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.color_bbbbbb
                    )
                )
            }
            else -> {

            }
        }
    }

    fun bindVideo(video: VideoModel) {
        timeView.visibility = VISIBLE
        typeIcon.visibility = VISIBLE
        val formatDuration = TimeUtils.formatDuration(video.videoPlayTime)
        timeView.text = formatDuration
        // Without a thumbnail path, a video with status 4 loads a frame from its local file
        // through a file Uri, and any other status gets the generic video icon.
        if (video.videoThumbPath.isNullOrBlank()) {
            val downloadStatus = DownloadTaskLookup.getDownloadStatus(video)
            if (downloadStatus == 4) {
                ImageLoader.loadImage(
                    context,
                    Uri.fromFile(File(video.mediaLocalPath)),
                    thumbView,
                    null
                )
            } else {
                ImageLoader.loadImage(context, R.mipmap.icon_media_type_video, thumbView, null)
            }
        } else {
            ImageLoader.loadImage(context, video.videoThumbPath, thumbView, null)
        }
        bindInfo(video)
    }

    fun bindPicture(picture: PictureModel) {
        timeView.visibility = GONE
        typeIcon.visibility = GONE
        // Without a thumbnail path, the local file is loaded only if it exists; otherwise
        // thumbView keeps whatever image it had.
        if (picture.thumbPath.isNullOrEmpty()) {
            val file = File(picture.mediaLocalPath)
            if (file.exists()) {
                ImageLoader.loadImage(context, file, thumbView, null)
            }
        } else {
            ImageLoader.loadImage(context, picture.thumbPath, thumbView, null)
        }
        bindInfo(picture)
    }

    fun bindAudio(audio: AudioModel) {
        timeView.visibility = GONE
        typeIcon.visibility = GONE
        timeView.text = TimeUtils.formatDuration(audio.audioPlayTime)
        // Glide loads the cover through the Uri built from the local path, and shows the audio
        // icon while loading and on error.
        Glide.with(context)
            .load(AudioCoverModelLoader.toCoverUri(audio.mediaLocalPath!!))
            .placeholder(R.mipmap.icon_file_audio)
            .error(R.mipmap.icon_file_audio)
            .into(thumbView)
        bindInfo(audio)
    }

    fun bindMedia(media: MediaModel) {
        timeView.visibility = GONE
        typeIcon.visibility = GONE
        // Only the three listed type strings load an icon or color; any other type leaves the
        // thumbnail unchanged.
        when (media.mediaType) {
            "TYPE_MEDIA_AUDIO" -> {
                ImageLoader.loadImage(context, R.mipmap.icon_file_audio, thumbView, null)
            }
            "TYPE_MEDIA_VIDEO" -> {
                ImageLoader.loadImage(context, R.mipmap.icon_media_type_video, thumbView, null)
            }
            "TYPE_MEDIA_PICTURE" -> {
                ImageLoader.loadImage(context, R.color.color_white, thumbView, null)

            }
        }
        bindInfo(media)
    }

    private fun bindInfo(media: MediaModel) {
        nameView.text = media.mediaName
        fromView.text = media.mediaAlbum
        // Converts bytes to megabytes with two decimals, e.g. 1572864 gives 1.50 MB, and a null
        // size shows 0.00 MB.
        val size = (media.mediaSize ?: 0L) / 1024.0 / 1024.0
        totalSizeView.text = "${String.format("%.2f", size)} MB"
        // HLS videos hide the size until DownloadTaskLookup reports status 4. The early return
        // skips the VISIBLE reset below.
        if (media is VideoModel) {
            if (media.isHLSVideo) {
                val downloadStatus = DownloadTaskLookup.getDownloadStatus(media)
                if (downloadStatus != 4) {
                    totalSizeView.visibility = GONE
                    return
                }
            }
        }
        // Set on every other path, since an earlier HLS bind may have hidden this view.
        totalSizeView.visibility = VISIBLE
    }

    /**
     * Reads the label as it stands, which after status 4 may be text left from an earlier status.
     */
    val speedText: String
        get() = speedView.text.toString()

    companion object {
        @JvmStatic
        fun setStatus(layout: FileItemContentView, status: Int) {
            layout.setStatusWithSpeed(status, 0)
        }
    }
}
