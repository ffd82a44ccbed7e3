/*
 * Decides how to ask for the storage permissions and keeps a process-wide granted flag.
 * requestPermissionsWithDialog shows one of two popups. The first is an explanation whose button
 * starts the system request; the second, used once the request is blocked, is a guide whose button
 * opens the app's details page in settings. A stored flag, set when the system request first
 * starts, tells a never-asked state apart from a blocked one. checkPermissions refreshes the
 * shared flag, and isGranted reads it without asking the system.
 */
package net.veldedor.videodownloaderapp.util

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.widget.popup.PermissionGuidePopup
import net.veldedor.videodownloaderapp.widget.popup.PermissionPopup

/**
 * The storage permissions the app needs: whether they are granted, and the popups that ask for
 * them (the first time through the system dialog, after a "never ask again" through the app's
 * settings page).
 */
class PermissionUtil {

    /**
     * Kept so a later call can see a popup that is already showing and dismissDialogs can close
     * it. Each call that shows a popup replaces the matching reference.
     */
    private var permissionPopup: PermissionPopup? = null
    private var guidePopup: PermissionGuidePopup? = null

    fun requestPermissionsWithDialog(activity: Activity) {
        // Only one popup at a time: a call while either one is showing does nothing.
        if (permissionPopup?.isShowing == true || guidePopup?.isShowing == true) return
        val askedBefore = MmkvManager.getInstance().getBoolean(KEY_PERMISSION_ASKED, false)
        // shouldShowRequestPermissionRationale is false both before the first request and after
        // the user blocks it, so the stored flag tells the two apart. Asked before, with no
        // rationale for any permission, counts as blocked.
        val blocked = askedBefore && permissions.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }
        val decor = activity.window.decorView
        if (blocked) {
            guidePopup = PermissionGuidePopup(activity).apply {
                listener = object : PermissionGuidePopup.PermissionGuideCallback {
                    override fun onGetPermission() {
                        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.packageName, null)))
                    }
                }
            }
            // Posted to the decor view's queue so the popup is shown after pending view work.
            // Nothing is shown if the activity is finishing by then.
            decor.post { if (!activity.isFinishing) guidePopup?.showAtLocation(decor, Gravity.CENTER, 0, 0) }
        } else {
            permissionPopup = PermissionPopup(activity).apply {
                listener = object : PermissionPopup.PermissionCallback {
                    override fun onGetPermission() {
                        // Set before the request starts, so the next call treats a refusal with no
                        // rationale as blocked.
                        MmkvManager.getInstance().put(KEY_PERMISSION_ASKED, true)
                        dismissDialogs()
                        // The answer comes back to the activity's onRequestPermissionsResult with
                        // REQUEST_CODE.
                        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE)
                    }
                }
            }
            decor.post { if (!activity.isFinishing) permissionPopup?.showAtLocation(decor, Gravity.CENTER, 0, 0) }
        }
    }

    fun dismissDialogs() {
        permissionPopup?.dismiss()
        guidePopup?.dismiss()
    }

    companion object {
        const val REQUEST_CODE = 1001
        private const val KEY_PERMISSION_ASKED = "KEY_PERMISSION_ASKED"

        private val permissions = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        /**
         * Shared by all instances and threads; it stays false until setGranted or checkPermissions
         * changes it.
         */
        @Volatile
        private var granted = false

        /** The runtime permissions the app needs to save and list media. */
        fun getPermissions(): Array<String> = permissions

        fun setGranted(granted: Boolean) {
            this.granted = granted
        }

        fun isGranted(): Boolean = granted

        /** Whether every permission is granted now (and records it). */
        fun checkPermissions(activity: Activity): Boolean {
            // Every permission must be granted; a single missing one makes the flag false.
            setGranted(permissions.all {
                ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED
            })
            return granted
        }
    }
}
