package net.veldedor.videodownloaderapp.util

import android.Manifest

class PermissionUtil {

    companion object {
        private val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        @Volatile
        private var granted = false

        /** The runtime permissions the app needs to save and list media. */
        fun getPermissions(): Array<String> = permissions

        fun setGranted(granted: Boolean) {
            this.granted = granted
        }

        fun isGranted(): Boolean = granted
    }
}
