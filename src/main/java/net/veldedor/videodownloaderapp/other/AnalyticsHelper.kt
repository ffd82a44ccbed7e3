/*
 * Sends named events to Flurry, each with a string parameter map; feedback events carry email,
 * time and content.
 */
package net.veldedor.videodownloaderapp.other

import com.flurry.android.FlurryAgent

object AnalyticsHelper {
    fun logEvent(eventName: String) {
        FlurryAgent.logEvent(eventName, createParams())
    }

    /** Records a feedback that was sent: who from, when and what. */
    fun reportFeedBackNormalInfo(email: String, time: Long, content: String) {
        FlurryAgent.logEvent("EVENT_FEEDBACK_NORMAL", createParams().apply {
            put("email", email)
            put("time", time.toString())
            put("content", content)
        })
    }

    /**
     * A new map is made on each call, so the entries added in reportFeedBackNormalInfo never reach
     * other events.
     */
    fun createParams(): HashMap<String, String> {
        return HashMap()
    }
}
