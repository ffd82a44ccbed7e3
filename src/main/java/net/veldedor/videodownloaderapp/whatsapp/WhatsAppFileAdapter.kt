/*
 * Binds a list of files to rows that show each file's name, size and thumbnail, and marks whether
 * a copy already sits in the matching download directory. Taps on a row open a player or image
 * viewer. The download button copies the file on an IO thread and then refreshes the row and the
 * shared FileManager lists. The send button shares the file straight to the com.whatsapp package.
 * The row view fields are shared and are overwritten on every bind, so they only point at the
 * correct row inside a single onBindData call.
 */
package net.veldedor.videodownloaderapp.whatsapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.FileProvider

import java.io.File
import java.util.LinkedHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.vd.lib.download.core.DownloadTaskRegistry
import me.vd.lib.log.api.IDataTracker

import net.shared.util.FileSizeFormatter
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.FileHelper
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.file.browse.LargeImageActivity
import net.veldedor.videodownloaderapp.file.browse.VideoPlayActivity
import net.veldedor.videodownloaderapp.model.file.AudioModel
import net.veldedor.videodownloaderapp.model.file.PictureModel
import net.veldedor.videodownloaderapp.model.file.VideoModel
import net.veldedor.videodownloaderapp.model.file.factory.MediaFactory
import net.veldedor.videodownloaderapp.util.ServiceLocator

class WhatsAppFileAdapter(listData: List<File>?, private val context: Context) : EasyRecyclerAdapter<File>(listData) {
    /**
     * These fields hold the views of whichever row was bound last. Click handling never reads
     * them, because listeners capture their file and position instead.
     */
    private var itemGroup: ViewGroup? = null
    private var fileNameView: TextView? = null
    private var fileFromView: TextView? = null
    private var fileSizeView: TextView? = null
    private var thumbView: ImageView? = null
    private var downloadButton: ImageView? = null
    private var sendButton: ImageView? = null
    override fun onBindData(viewHolder: EasyViewHolder<*>, file: File?, pos: Int) {
        itemGroup = viewHolder?.itemView?.findViewById(R.id.vgItem)
        fileNameView = viewHolder?.itemView?.findViewById(R.id.tvFileName)
        fileFromView = viewHolder?.itemView?.findViewById(R.id.tvFileFrom)
        fileSizeView = viewHolder?.itemView?.findViewById(R.id.tvFileSize)
        thumbView = viewHolder?.itemView?.findViewById(R.id.ivFileThumb)
        downloadButton = viewHolder?.itemView?.findViewById(R.id.ivWhatsAppDownload)
        sendButton = viewHolder?.itemView?.findViewById(R.id.ivWhatsAppSend)
        // Only an existing file gets text, thumbnail, button state and listeners.
        if (file != null && file.exists()) {
            fileNameView?.setText(file.name)
            fileSizeView?.setText(FileSizeFormatter.formatFileSize(file.length()))
            ImageLoader.instance.loadUrl(context, file, thumbView, null)
            val downloadPath: String
            // Matching ignores case. For example, "A.MP4" maps to the video directory and "b.jpg"
            // to the file directory. Any other name, such as "c.opus", falls through to the audio
            // directory.
            downloadPath = if (file.name.endsWith(".mp4", true)) {
                DownloadTaskRegistry.getVideoDownloadPath()
            } else if (file.name.endsWith(".jpg", true)) {
                DownloadTaskRegistry.getFileDownloadPath()
            } else {
                DownloadTaskRegistry.getAudioDownloadPath()
            }
            // Plain concatenation, so this only yields a path inside the directory when the
            // returned path ends with a separator.
            val localPath = downloadPath + file.name
            // When a copy exists, the button shows the already-downloaded icon and is disabled.
            // After a successful download, notifyItemChanged rebinds the row and lands here.
            if (File(localPath).exists()) {
                downloadButton?.setImageResource(R.mipmap.icon_has_download)
                downloadButton?.isClickable = false
                downloadButton?.setEnabled(false)
            } else {
                downloadButton?.setImageResource(R.mipmap.icon_download_2)
                downloadButton?.isClickable = true
                downloadButton?.setEnabled(true)
            }
            // A new listener is made per view per bind. onClick tells the three views apart by
            // view id.
            downloadButton?.setOnClickListener(ItemClickListener(file, pos))
            sendButton?.setOnClickListener(ItemClickListener(file, pos))
            itemGroup?.setOnClickListener(ItemClickListener(file, pos))
        }
    }

    override fun createItemView(parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_whatsapp_file, parent, false)
    }

    /**
     * Captures the file and adapter position at bind time. downloadFile later refreshes that same
     * position.
     */
    inner class ItemClickListener(private val file: File?, private val position: Int) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (v!!.id) {
                R.id.vgItem -> {
                    // Only ".mp4" and ".jpg" open a viewer. Taps on other file types do nothing.
                    if (file!!.name.endsWith(".mp4", true)) {
                        VideoPlayActivity.start(context, file.path)
                    } else if (file.name.endsWith(".jpg", true)) {
                        LargeImageActivity.start(context, file.path)
                    }
                }
                R.id.ivWhatsAppDownload -> {
                    val params: MutableMap<String, String> = LinkedHashMap()
                    params["item_ID"] = ""
                    val tracker = ServiceLocator.getService(IDataTracker::class.java)
                    tracker?.logEvent("whatsapp_download", null)
                    // Passes the outer adapter so the companion function can reach its context and
                    // notify the row.
                    downloadFile(this@WhatsAppFileAdapter, file, position)
                }
                R.id.ivWhatsAppSend -> {
                    val params: MutableMap<String, String> = LinkedHashMap()
                    params["item_ID"] = ""
                    val tracker = ServiceLocator.getService(IDataTracker::class.java)
                    tracker?.logEvent("send_whatsapp", null)
                    // Checked again because the file may have been removed after the row was
                    // bound.
                    if (file!!.exists()) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_SEND
                        // Only video and image types are set. Other extensions leave the intent
                        // type unset.
                        if (file.name.endsWith(".mp4", true)) {
                            intent.type = "video/*"
                        } else if (file.name.endsWith(".jpg", true)) {
                            intent.type = "image/*"
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "net.veldedor.videodownloaderapp.fileProvider", file))
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                        }
                        // Lets the receiving app read the content URI without holding storage
                        // permission itself.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        // Limits the share to WhatsApp. If that package is missing, startActivity
                        // throws ActivityNotFoundException.
                        intent.setPackage("com.whatsapp")
                        context.startActivity(intent)
                    } else {
                        ToastUtils.showToast(context, context.getString(R.string.tip_file_not_exist))
                    }
                }
            }
        }

    }

    companion object {
        @JvmStatic
        fun downloadFile(adapter: WhatsAppFileAdapter, file: File?, position: Int) {
            // Starts on the main thread, moves the copy to IO and resumes on main for the toasts
            // and list updates.
            GlobalScope.launch(Dispatchers.Main) {
                val copiedPath: String? = withContext(Dispatchers.IO) { file?.let { FileHelper.copyToDownloadDirectory(it) } }
                // A null file, or a copy that returns null or "", is reported as a failure.
                if (!copiedPath.isNullOrEmpty()) {
                    ToastUtils.showToast(adapter.context, adapter.context.getString(R.string.tip_download_success))
                    adapter.notifyItemChanged(position)
                    //更新资源列表
                    val media = MediaFactory().createMedia(copiedPath)
                    // A null result leaves every FileManager list untouched, even though the copy
                    // succeeded.
                    if (media != null) {
                        val fileManager = FileManager.getInstance()
                        // Each model type is put at the front of both its own list and
                        // allMediaList, then its loader id is signalled. Video uses index 0,
                        // picture index 1 and audio index 2 of mediaLoaderIds.
                        if (media is VideoModel) {
                            fileManager.videoList.add(0, media)
                            fileManager.allMediaList.add(0, media)
                            fileManager.onLoaderStateChanged(fileManager.mediaLoaderIds[0])
                        } else if (media is AudioModel) {
                            fileManager.audioList.add(0, media)
                            fileManager.allMediaList.add(0, media)
                            fileManager.onLoaderStateChanged(fileManager.mediaLoaderIds[2])
                        } else if (media is PictureModel) {
                            fileManager.pictureList.add(0, media)
                            fileManager.allMediaList.add(0, media)
                            fileManager.onLoaderStateChanged(fileManager.mediaLoaderIds[1])
                        }
                    }
                } else {
                    ToastUtils.showToast(adapter.context, adapter.context.getString(R.string.tip_download_failed))
                }
            }
        }
    }

}
