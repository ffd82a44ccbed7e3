/*
 * Grabs one frame from a local or remote video with MediaMetadataRetriever, and always releases
 * the retriever afterwards.
 */
package net.shared.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

object VideoThumbnail {

    /** A frame near the start of the video at the URL or path; null when it can't be read. */
    fun createVideoThumbnail(url: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            // A string starting with http, which also covers https, uses the URL form with an
            // empty header map. Anything else is read as a path.
            if (url.startsWith("http")) retriever.setDataSource(url, HashMap()) else retriever.setDataSource(url)
            // A negative time lets the retriever pick a representative frame.
            retriever.getFrameAtTime(-1)
        } catch (e: Exception) {
            null
        } finally {
            try {
                // Errors on release are swallowed so they never replace the result.
                retriever.release()
            } catch (ignored: Exception) {
            }
        }
    }
}
