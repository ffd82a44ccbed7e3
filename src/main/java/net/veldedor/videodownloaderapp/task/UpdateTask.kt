/*
 * Opens the app page for this app's own package name through AdHelper, using the current top
 * activity. When no activity is on top, the task does nothing.
 */
package net.veldedor.videodownloaderapp.task

import me.vd.android.lib_router.task.BaseTask

import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.other.AdHelper

class UpdateTask protected constructor() : BaseTask(null) {

  override fun execute() {
    if (null == MyApplication.getInstance().topActivity) {
      return
    }
    AdHelper.openAppPage(
        MyApplication.getInstance().topActivity!!,
        MyApplication.getInstance().packageName
    )
  }
}
