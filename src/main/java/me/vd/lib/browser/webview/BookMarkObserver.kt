/*
 * Turns a bookmark-save result code into feedback on the activity: 0 shows a success toast, -1
 * shows the limit dialog, and any other code shows nothing.
 */
package me.vd.lib.browser.webview

import androidx.lifecycle.Observer

import me.vd.lib.browser.R
import net.shared.util.ToastUtils

class BookMarkObserver(private val mActivity: WebviewActivity) : Observer<Int> {
    override fun onChanged(code: Int) {
        when (code) {
            0 -> ToastUtils.showToast(mActivity, mActivity.getString(R.string.web_browser_save_bookmark_success))
            -1 -> mActivity.showBookMarkLimitDialog()
            -2 -> {
            }
        }
    }
}
