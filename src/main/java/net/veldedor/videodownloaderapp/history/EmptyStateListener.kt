/*
 * After a removal, shows the empty-state panel once the activity's adapter holds no items.
 */
package net.veldedor.videodownloaderapp.history

class EmptyStateListener(private val activity: WebSiteHistoryActivity) : HistoryAdapter.OnItemRemovedListener {
    override fun onItemRemoved() {
        if (activity.historyAdapter!!.itemCount == 0) {
            activity.showEmptyState()
        }
    }
}
