/*
 * Answers a location request at once from the fixes the device already holds, without starting a
 * new fix. The callback is called once, on the caller's thread.
 */
package net.veldedor.videodownloaderapp.util

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager

object LocationUtil {

    interface LocationCallback {
        fun onLocation(location: Location?)
        fun onLocationError(error: String?)
    }

    /** The newest last-known location of any enabled provider. */
    @SuppressLint("MissingPermission")
    fun requestLocation(activity: Activity, callback: LocationCallback) {
        val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Takes the last known fix of every enabled provider and drops providers that have
            // none. The fix with the latest time wins, and no fix at all goes to the error
            // callback.
            val location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
            if (location == null) callback.onLocationError("no location") else callback.onLocation(location)
        } catch (e: SecurityException) {
            callback.onLocationError(e.message)
        }
    }
}
