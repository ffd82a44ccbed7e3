/*
 * Forwards named events, each with an optional parameter bundle, to a single FirebaseAnalytics
 * instance that is created once from the application object when the companion is first used.
 */
package net.veldedor.videodownloaderapp.analytics.firebase

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import net.veldedor.videodownloaderapp.MyApplication

class AnalyticsHelper {
    companion object {
        private val firebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getInstance())

        @JvmStatic
        fun logEvent(eventName: String, bundle: Bundle?) {
            firebaseAnalytics.logEvent(eventName, bundle)
        }
    }
}
