/*
 * Reads the clipboard's first item as text and pulls out its first http or https link. It
 * remembers the last link returned, so repeated checks can report only a new one.
 */
package net.veldedor.videodownloaderapp.util

import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {

    /**
     * Returns the object itself for callers written as ClipboardUtil.instance.
     */
    val instance get() = this

    private val URL_PATTERN = Regex("https?://\\S+")
    private var lastUrl = ""

    /** The text of the clipboard's first item, or "". */
    fun readPrimaryClip(context: Context): String {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return ""
        if (clip.itemCount == 0) return ""
        return clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
    }

    /** The first web link in the clipboard's text (shared text often wraps it), or "". */
    fun getClipboardUrl(context: Context): String =
        URL_PATTERN.find(readPrimaryClip(context))?.value ?: ""

    /**
     * The clipboard's link; with [onlyWhenChanged], "" when it is the link this method returned
     * last time.
     */
    fun getClipboardUrlIfChanged(context: Context, onlyWhenChanged: Boolean): String {
        val url = getClipboardUrl(context)
        if (onlyWhenChanged && url == lastUrl) return ""
        // Remembered even when empty. If the clipboard is cleared and then gets the same link
        // again, that link counts as changed.
        lastUrl = url
        return url
    }
}
