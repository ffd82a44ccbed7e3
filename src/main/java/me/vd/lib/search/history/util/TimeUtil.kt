/*
 * Clock helper; the value does not depend on the device's time zone.
 */
package me.vd.lib.search.history.util

object TimeUtil {

    /** Now, as milliseconds since the epoch (UTC). */
    fun getUTCTimestampLong(): Long = System.currentTimeMillis()
}
