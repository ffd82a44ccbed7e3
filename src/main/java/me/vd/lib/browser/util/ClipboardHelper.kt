/*
 * Reads the clipboard through the app's ClipboardUtil and strips leading and trailing whitespace.
 */
package me.vd.lib.browser.util

import android.content.Context
import net.veldedor.videodownloaderapp.util.ClipboardUtil

object ClipboardHelper {

    /** The clipboard's text, trimmed; "" when it holds none. */
    @JvmStatic
    fun getCopyString(context: Context): String = ClipboardUtil.readPrimaryClip(context).trim()
}
