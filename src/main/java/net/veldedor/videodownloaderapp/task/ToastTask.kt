/*
 * Shows the string stored under "msg" in the task's input parameters as a toast, using the
 * application context.
 */
package net.veldedor.videodownloaderapp.task

import me.vd.android.lib_router.task.BaseTask
import me.vd.android.lib_router.task.TaskParam

import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.MyApplication

class ToastTask(private val params: TaskParam?) : BaseTask(params) {

    override fun execute() {
        val msg = params?.inParams?.getString("msg","")
        // A missing or empty message shows no toast.
        if (msg.isNullOrEmpty()) {
            return
        }
        ToastUtils.showToast(MyApplication.getInstance(), msg)
    }
}
