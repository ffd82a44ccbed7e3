/*
 * Shows the hook's loading dialog with a message. On first run it builds the dialog as
 * non-cancelable on hook.context, which must then be non-null.
 */
package net.veldedor.videodownloaderapp.businessmodule.tiktokwatermark

import net.veldedor.videodownloaderapp.widget.dialog.LoadingDialog

class ShowLoadingTask(private val hook: HookWebview, private val message: String) : Runnable {
    override fun run() {
        if (hook.loadingDialog == null) {
            hook.loadingDialog = LoadingDialog(hook.context!!, LoadingDialog.LoadingStyle.STYLE_LOADING)
            hook.loadingDialog!!.setCancelable(false)
        }
        hook.loadingDialog!!.setMessage(message)
        hook.loadingDialog!!.show()
    }
}
