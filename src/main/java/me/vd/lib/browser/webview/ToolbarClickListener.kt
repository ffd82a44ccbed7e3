/*
 * Dispatches taps in the browser's action menu by view id to the matching activity action. Each
 * handled tap logs a tracking event named for the action, together with the current page URL. The
 * menu is dismissed after every tap, including taps on ids that match no branch.
 */
package me.vd.lib.browser.webview

import android.view.View

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import me.vd.lib.browser.R
import me.vd.lib.browser.base.DataTracking
import me.vd.lib.browser.widget.menu.ActionDialog

class ToolbarClickListener(private val mActivity: WebviewActivity, private val mDialog: ActionDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        if (v.id == R.id.vgWebviewReload) {
            // A refresh already shown by the swipe layout is not started again, so a tap during a
            // running refresh only logs the event.
            if (!mActivity.findViewById<SwipeRefreshLayout>(R.id.sfl_web).isRefreshing) {
                mActivity.findViewById<SwipeRefreshLayout>(R.id.sfl_web).isRefreshing = true
                mActivity.pageRefresher!!.onRefresh()
            }
            // An absent page URL is logged as an empty string, here and in every branch below.
            DataTracking.onDTInBrowser("browser_settings_reload",mActivity.pageUrl ?: "")
        } else if (v.id == R.id.vgWebviewGoHome) {
            DataTracking.handleGoHome(mActivity)
            DataTracking.onDTInBrowser("browser_settings_homepage",mActivity.pageUrl ?: "")
        } else if (v.id == R.id.vgWebviewAddBM) {
            mActivity.saveBookMark()
            DataTracking.onDTInBrowser("browser_settings_add",mActivity.pageUrl ?: "")
        } else if (v.id == R.id.vgWebviewBookmarks) {
            mActivity.gotoBookMarks()
            DataTracking.onDTInBrowser("browser_settings_bookmarks",mActivity.pageUrl ?: "")
        } else if (v.id == R.id.vgWebviewHistory) {
            mActivity.gotoHistory()
            DataTracking.onDTInBrowser("browser_settings_history",mActivity.pageUrl ?: "")
        } else if (v.id == R.id.vgWebviewDownload) {
            DataTracking.handleGotoDownload(mActivity)
            DataTracking.onDTInBrowser("browser_settings_download",mActivity.pageUrl ?: "")
        }
        mDialog.dismiss()
    }

}
