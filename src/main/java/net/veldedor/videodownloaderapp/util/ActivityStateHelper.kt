/*
 * Tells whether an activity is finishing or already destroyed, so callers can skip UI work on it.
 */
package net.veldedor.videodownloaderapp.util

import androidx.fragment.app.FragmentActivity

object ActivityStateHelper {

    fun isActivityDestroyed(activity: FragmentActivity): Boolean = activity.isFinishing || activity.isDestroyed
}
