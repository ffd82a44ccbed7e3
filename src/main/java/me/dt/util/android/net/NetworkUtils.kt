/*
 * Returns the active network's info, or null when context is null, the service is not a
 * ConnectivityManager or no network is active.
 */
package me.dt.util.android.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo

object NetworkUtils {

    @Suppress("DEPRECATION")
    fun getActiveNetworkInfo(context: Context?): NetworkInfo? =
        (context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
}
