/*
 * Inflates the menu layout in init, docks the window full width at the bottom, and lets one
 * listener serve all six items.
 */
package me.vd.lib.browser.widget.menu

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import me.vd.lib.browser.R

/**
 * The browser's menu: reload, home, add bookmark, bookmarks, history, downloads. Shown at the
 * bottom of the screen; the listener gets the tapped item's view (its id tells which).
 */
class ActionDialog(context: Context) : Dialog(context) {

    /**
     * Every id must exist in the menu layout, since setOnItemClickListener calls
     * setOnClickListener on each view it finds.
     */
    private val itemIds = intArrayOf(
        R.id.vgWebviewReload, R.id.vgWebviewGoHome, R.id.vgWebviewAddBM,
        R.id.vgWebviewBookmarks, R.id.vgWebviewHistory, R.id.vgWebviewDownload
    )

    init {
        setContentView(R.layout.lib_browser_dialog_action)
        setCanceledOnTouchOutside(true)
        // These are set after setContentView; the window spans the screen's width and is as tall
        // as its content.
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    fun setOnItemClickListener(listener: View.OnClickListener) {
        for (id in itemIds) {
            findViewById<View>(id).setOnClickListener(listener)
        }
    }
}
