/*
 * Deletes one history entry on click by passing the bound adapter and entry to
 * HistoryAdapter.deleteItem.
 */
package net.veldedor.videodownloaderapp.history

import android.view.View
import net.veldedor.videodownloaderapp.model.history.History

class DeleteClickListener(private val adapter: HistoryAdapter, private val history: History) : View.OnClickListener {
    override fun onClick(view: View) {
        HistoryAdapter.deleteItem(adapter, history)
    }
}
