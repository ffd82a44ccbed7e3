/*
 * Opens what the user typed in the address field when the keyboard's search action fires. The text
 * is trimmed and formatted into a URL, and then the keyboard is hidden and the field loses focus.
 */
package me.vd.lib.browser.webview

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import me.vd.lib.browser.R
import me.vd.lib.browser.util.CheckUtil
import net.shared.util.KeyboardUtils

class UrlEditorActionListener(private val mActivity: WebviewActivity) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            val url = mActivity.findViewById<EditText>(R.id.etInputWebsite).text.toString().trim { it <= ' ' }
            val site = CheckUtil.getFormatUrl(url)
            mActivity.openUrl(site)
            KeyboardUtils.hideKeyboard(v)
            mActivity.findViewById<EditText>(R.id.etInputWebsite).clearFocus()
            // Returning true consumes the action; any other action returns false so the default
            // handling runs.
            return true
        }
        return false
    }
}
