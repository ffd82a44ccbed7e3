/*
 * Starts external view intents for URLs, and for a package tries the store app link before its web
 * page.
 */
package net.veldedor.videodownloaderapp.other

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens links and store pages outside the app. */
object AdHelper {

    /** Opens the URL in the app that handles it; false when the URL is empty or none can. */
    fun openUrl(context: Context, url: String): Boolean {
        if (url.isBlank()) return false
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // An activity started from a context that is not an activity needs a new task, so the flag
        // is added only there.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    /** The app's store page: the store app, else its web page. */
    fun openAppPage(context: Context, packageName: String) {
        // The market scheme comes first. If no app handles it, the web store page for the same
        // package is opened instead.
        if (!openUrl(context, "market://details?id=$packageName")) {
            openUrl(context, "https://play.google.com/store/apps/details?id=$packageName")
        }
    }
}
