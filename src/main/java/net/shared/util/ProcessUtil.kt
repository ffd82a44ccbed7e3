/*
 * Finds the name of the current process by matching its pid against the running app processes.
 */
package net.shared.util

import android.app.ActivityManager
import android.content.Context
import android.os.Process

object ProcessUtil {

    /** The name of the process this code runs in; the app's main process is named after its package. */
    @JvmStatic
    fun getProcessName(context: Context): String? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Null when the process list is unavailable or has no entry with this pid.
        return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
    }
}
