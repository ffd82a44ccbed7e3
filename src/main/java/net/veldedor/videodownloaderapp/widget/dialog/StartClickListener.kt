/*
 * Click handler that dismisses the DownloadGuideDialog passed in, as the cancel handler does.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.View

internal
class StartClickListener(private val dialog: DownloadGuideDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
