/*
 * Reads and sets the current window's brightness override, which is a value from 0 to 1, or
 * negative when the system setting applies.
 */
package net.veldedor.videodownloaderapp.player.util

import android.app.Activity
import android.view.WindowManager

object ScreenBrightness {
    fun getBrightness(activity: Activity): Float {
        val params: WindowManager.LayoutParams = activity.window.attributes
        return params.screenBrightness
    }

    fun setBrightness(screenBrightness: Float, activity: Activity) {
        val params: WindowManager.LayoutParams = activity.window.attributes
        params.screenBrightness = screenBrightness
        // Assigning the attributes back makes the window apply the change.
        activity.window.attributes = params
    }

}
