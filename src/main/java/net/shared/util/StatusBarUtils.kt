/*
 * Lays the activity's content out under the status bar and makes that bar see-through.
 */
package net.shared.util

import android.app.Activity
import android.graphics.Color
import android.view.View

object StatusBarUtils {

    /** Draws the activity's content under a transparent status bar. */
    fun setTransparentStatusBar(activity: Activity) {
        val window = activity.window
        // The assignment replaces any flags set earlier on the decor view. LAYOUT_STABLE keeps the
        // insets steady as the system bars change.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = Color.TRANSPARENT
    }
}
