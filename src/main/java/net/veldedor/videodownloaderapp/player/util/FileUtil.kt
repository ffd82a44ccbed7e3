/*
 * Returns the last segment of a file path, but only if that file exists; empty paths and absent
 * files give null.
 */
package net.veldedor.videodownloaderapp.player.util

import java.io.File

object FileUtil {
    fun getFileName(path: String?): String? {
        if (path.isNullOrEmpty()) {
            return null
        }
        val file = File(path)
        return if (file.exists()) {
            file.name
        } else {
            null
        }
    }


}
