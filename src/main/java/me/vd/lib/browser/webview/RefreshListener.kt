/*
 * Forwards a swipe-to-refresh gesture to the activity's page refresher, which must already be set.
 */
package me.vd.lib.browser.webview

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class RefreshListener(private val mActivity: WebviewActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        mActivity.pageRefresher!!.onRefresh()
    }
}
