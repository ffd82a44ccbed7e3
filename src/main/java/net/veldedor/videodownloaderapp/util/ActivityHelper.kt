/*
 * Helpers that find the Activity behind a Context and clear focus and the soft keyboard.
 */
package net.veldedor.videodownloaderapp.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import net.shared.util.KeyboardUtils

object ActivityHelper {

    /** The activity a context belongs to, unwrapping context wrappers; null if none. */
    fun getActivity(context: Context): Activity? {
        // Follows baseContext links until it meets an Activity. A context that is not a
        // ContextWrapper ends the walk with null.
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }

    fun hideSoftInput(activity: Activity) {
        // Falls back to the decor view when nothing has focus, so the keyboard can be hidden
        // without a focused view.
        KeyboardUtils.hideKeyboard(activity.currentFocus ?: activity.window.decorView)
    }

    /** Clears what floats over the screen before a drawer or page covers it: focus and keyboard. */
    fun dismissPopups(activity: Activity) {
        // The keyboard is hidden while the focused view still holds focus, because hideSoftInput
        // looks that view up before focus is cleared.
        hideSoftInput(activity)
        activity.currentFocus?.clearFocus()
    }
}
