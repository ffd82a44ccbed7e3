/*
 * Builds a plain text page with this install's package, device id, user id, saved API host and
 * permission state, one per line.
 */
package net.veldedor.videodownloaderapp.base

import android.os.Bundle
import android.widget.TextView
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.user.CurrentUserHelper
import net.veldedor.videodownloaderapp.util.PermissionUtil

/** The check page (router page base/TestActivity): what this install runs with, for support. */
class CheckActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The values are read once in onCreate and not refreshed while the page stays open.
        val app = MyApplication.get()
        // The host falls back to the server screen's default when none is saved, so both screens
        // show the same value.
        setContentView(TextView(this).apply {
            text = listOf(
                "package: " + packageName,
                "device id: " + app.deviceModel.deviceId,
                "user id: " + CurrentUserHelper.getInstance().userId,
                "host: " + MmkvManager.getInstance().getString(ServersActivity.KEY_HOST, ServersActivity.DEFAULT_HOST),
                "permissions granted: " + PermissionUtil.isGranted()
            ).joinToString("\n")
        })
    }
}
