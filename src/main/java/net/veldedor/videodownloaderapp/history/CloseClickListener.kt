/*
 * Closes the history screen by finishing the given activity on click.
 */
package net.veldedor.videodownloaderapp.history

import android.view.View

class CloseClickListener(private val activity: WebSiteHistoryActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.finish()
    }
}
