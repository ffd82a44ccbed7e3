/*
 * Opens the entry's URL in the browser web view when a BrowserLibApi is registered, then finishes
 * the history screen either way; the adapter's context must be an Activity for the cast.
 */
package net.veldedor.videodownloaderapp.history

import android.app.Activity
import android.view.View
import me.vd.lib.browser.api.BrowserLibApi
import net.veldedor.videodownloaderapp.model.history.History
import net.veldedor.videodownloaderapp.util.ServiceLocator

class ItemClickListener(private val adapter: HistoryAdapter, private val history: History) : View.OnClickListener {
    override fun onClick(view: View) {
        ServiceLocator.get(BrowserLibApi::class.java)?.gotoWebView(HistoryAdapter.getAdapterContext(adapter), history.url)
        (HistoryAdapter.getAdapterContext(adapter) as Activity).finish()
    }
}
