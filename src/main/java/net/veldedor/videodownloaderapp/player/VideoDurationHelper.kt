/*
 * Reads a media file's duration in milliseconds from its metadata; a blank path, a missing
 * duration or a failed read each give 0.
 */
package net.veldedor.videodownloaderapp.player

import android.media.MediaMetadataRetriever

object VideoDurationHelper {
    fun getDuration(path: String?): Long {
        if (path.isNullOrBlank()) {
            return 0
        }
        var duration = "0"
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION) ?: "0"
        } catch (e: Exception) {
            // 读取失败时时长按 0 处理
        }
        // The retriever is released whether or not the read failed, since the catch swallows every
        // Exception.
        retriever.release()
        return duration.toLong()
    }

}
