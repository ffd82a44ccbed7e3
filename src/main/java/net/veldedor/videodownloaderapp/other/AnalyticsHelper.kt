package net.veldedor.videodownloaderapp.other

import com.flurry.android.FlurryAgent

object AnalyticsHelper {
    fun logEvent(eventName: String) {
        // Every event is sent with a fresh, empty parameter map.
        FlurryAgent.logEvent(eventName, createParams())
    }

    fun createParams(): HashMap<String, String> {
        return HashMap()
    }
}
