/*
 * Formats millisecond durations as clock text and clamps values into ranges.
 */
package net.veldedor.videodownloaderapp.player.util

import java.util.concurrent.TimeUnit

object TimeFormatter {
    fun formatDuration(millis: Long): String {
        // Zero and negative durations both show as 00:00; under 1000 ms truncates to 0 s and also
        // shows 00:00.
        if (millis <= 0) {
            return "00:00"
        }

        val seconds = TimeUnit.MILLISECONDS.toSeconds(millis)
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        // 3725000 ms is 3725 s, giving h 1, m 2 and s 5, so 01:02:05; 65000 ms gives 01:05.
        return if (h > 0) {
            String.format("%02d:%02d:%02d", h, m, s)
        } else {
            String.format("%02d:%02d", m, s)
        }
    }

    /**
     * max is checked first, so if min exceeds max the result is max.
     */
    fun clampLong(value: Long, max: Long, min: Long): Long {
        if (value > max) {
            return max
        }
        if (value < min) {
            return min
        }
        return value
    }

    /**
     * Floors at 0, so negatives become 0.
     */
    fun clampLongToMax(value: Long, max: Long): Long {
        return clampLong(value, max, 0)
    }

    fun clampFloat(value: Float, max: Float, min: Float): Float {
        if (value > max) {
            return max
        }
        if (value < min) {
            return min
        }
        return value
    }

}
