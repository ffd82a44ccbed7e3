/*
 * Time helpers for lists of files: durations through the player's formatter, seconds to
 * milliseconds, and the labels of day groups.
 */
package net.shared.util

import android.content.Context
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.player.util.TimeFormatter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtils {

    fun formatDuration(millis: Long): String = TimeFormatter.formatDuration(millis)

    /** MediaStore's seconds to milliseconds. */
    fun toMillis(seconds: Long): Long = seconds * 1000

    /** The label of a day's group of files: "Today", "Yesterday" or the date. */
    fun formatDateLabel(context: Context?, timeMs: Long): String {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val now = System.currentTimeMillis()
        // Days are compared as yyyy-MM-dd strings in the default time zone, so any two times on
        // the same calendar day match.
        val label = day.format(Date(timeMs))
        return when {
            // Without a context there are no string resources, so the plain date is returned.
            context != null && label == day.format(Date(now)) -> context.getString(R.string.today)
            // Yesterday is taken as the date 24 hours before now.
            context != null && label == day.format(Date(now - DAY_MS)) -> context.getString(R.string.yesterday)
            else -> label
        }
    }

    /**
     * 24 * 3600 * 1000 = 86,400,000 ms, made a Long by the last factor.
     */
    private const val DAY_MS = 24 * 3600 * 1000L
}
