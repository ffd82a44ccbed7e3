/*
 * Forwards a click to WebSiteHistoryActivity.clearHistory, which wipes the current user's history.
 */
package net.veldedor.videodownloaderapp.history

import android.view.View

class ClearClickListener(private val activity: WebSiteHistoryActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        WebSiteHistoryActivity.clearHistory(activity)
    }
}
