/*
 * Click handler that closes the DownloadGuideDialog it was given by dismissing it.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.View

internal
class CancelClickListener(private val dialog: DownloadGuideDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
