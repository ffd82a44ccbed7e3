/*
 * Turns a byte count into a short label with 1024-sized steps, using the unit table kept in the
 * same object.
 */
package net.shared.util

import java.util.Locale

object FileSizeFormatter {

    /** Bytes as B, KB, MB, GB or TB (1024 steps), two decimals above bytes. */
    fun formatFileSize(bytes: Long): String {
        // A negative count prints as 0B.
        if (bytes < 1024) return "${maxOf(bytes, 0L)}B"
        var value = bytes.toDouble()
        var unit = 0
        // Divides by 1024 until the value is below 1024 or the unit is TB; e.g. 1536 gives 1.5 and
        // unit 1, so "1.50KB". Larger values stay in TB.
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        return String.format(Locale.US, "%.2f%s", value, UNITS[unit])
    }

    private val UNITS = arrayOf("B", "KB", "MB", "GB", "TB")
}
