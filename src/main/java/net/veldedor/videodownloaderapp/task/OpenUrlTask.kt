package net.veldedor.videodownloaderapp.task

import android.content.Context

import me.vd.android.lib_router.task.BaseTask

import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity

class OpenUrlTask protected constructor() : BaseTask(null) {
  // The screen the task is run from (the router runs it at once).
  private var context: Context? = MyApplication.getInstance().topActivity

  override fun execute() {
    // A missing params object or url key gives an empty string, and start() is still called with
    // it.
    val url = params?.inParams?.getString("url", "") ?: ""
    SimpleWebViewActivity.start(context ?: return, url, "")
  }
}
