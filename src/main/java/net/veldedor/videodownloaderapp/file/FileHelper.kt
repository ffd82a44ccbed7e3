/*
 * Works with local media files: it deletes them, shares them with other apps through a send
 * intent, copies them into the download folders, and asks the system media scanner to index a
 * path. copyToDownloadDirectory calls scanFile on each new copy, and the one shared listener only
 * logs when a scan finishes. For sharing, Android N and later get a FileProvider content URI, and
 * older versions get a plain file URI.
 */
package net.veldedor.videodownloaderapp.file

import android.content.Context
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

import me.vd.lib.download.core.DownloadTaskRegistry
import me.vd.lib.log.glog.GLog

import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.file.MediaModel

object FileHelper {

    /**
     * Returns true only when a path is set, the file exists and the delete succeeds; a missing
     * file gives false.
     */
    fun deleteMedia(mediaModel: MediaModel): Boolean {
        if (mediaModel.mediaLocalPath == null) {
            return false
        }
        val file = File(mediaModel.mediaLocalPath)
        if (file.exists()) {
            return file.delete()
        }
        return false
    }

    fun shareMedia(context: Context, mediaModel: MediaModel): Boolean {
        val file = File(mediaModel.mediaLocalPath)
        if (!file.exists()) {
            ToastUtils.showToast(context, context.getString(R.string.tip_file_not_exist))
            return false
        }
        val share = Intent()
        share.action = Intent.ACTION_SEND
        // Any other media type leaves the intent with no MIME type.
        when (mediaModel.mediaType) {
            "TYPE_MEDIA_VIDEO" -> share.type = "video/*"
            "TYPE_MEDIA_AUDIO" -> share.type = "audio/*"
            "TYPE_MEDIA_PICTURE" -> share.type = "image/*"
        }
        val fileUri =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) FileProvider.getUriForFile(
                context,
                "net.veldedor.videodownloaderapp.fileProvider",
                file
            ) else Uri.fromFile(file)
        share.putExtra(Intent.EXTRA_STREAM, fileUri)
        // The read grant covers the URI passed in EXTRA_STREAM for the receiving app.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(share)
        return false
    }

    fun scanFile(path: String) {
        MediaScannerConnection.scanFile(
            MyApplication.get(), arrayOf(path), null,
            ScanCompletedListener
        )
    }

    /**
     * 返回值为生成的文件路径
     */
    fun copyToDownloadDirectory(orig: File): String? {
        return try {
            if (!orig.exists() || !orig.isFile || !orig.canRead()) {
                return null
            }
            // The folder is picked by extension, ignoring case: clip.MP4 goes to the video path,
            // photo.jpg to the file path, and any other name, such as song.m4a, to the audio path.
            // The name is appended directly, so each base path needs a trailing separator.
            val destPath =
                (if (orig.name.endsWith(".mp4", true)) DownloadTaskRegistry.getVideoDownloadPath()
                else if
                        (orig.name.endsWith(".jpg", true)) DownloadTaskRegistry.getFileDownloadPath()
                else DownloadTaskRegistry.getAudioDownloadPath()) + orig.name
            val dest = File(destPath)
            // If a file already exists at the destination, the method returns null and does not
            // overwrite it.
            if (dest.exists()) {
                return null
            }
            if (!dest.getParentFile().exists()) {
                dest.getParentFile().mkdirs()
            }
            val `in` = FileInputStream(orig)
            val out = FileOutputStream(dest)
            val buffer = ByteArray(1024)
            var byteRead = 0
            try {
                // Copies in 1024-byte chunks; read returns -1 at the end of the stream, and only
                // byteRead bytes of each chunk are written.
                while (-1 != (`in`.read(buffer).also { byteRead = it })) {
                    out.write(buffer, 0, byteRead)
                }
                out.flush()
            } finally {
                `in`.close()
                out.close()
            }
            // Only a finished copy is scanned, and its path is what the method returns.
            scanFile(destPath)
            destPath
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * One shared callback for every scan; it only logs the scanned path.
     */
    private object ScanCompletedListener : MediaScannerConnection.OnScanCompletedListener {
        override fun onScanCompleted(path: String?, uri: Uri?) {
            GLog.i("onScanCompleted : $path")
        }
    }

}
