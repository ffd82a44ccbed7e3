/*
 * Hex digest helper; Kotlin's toByteArray() encodes as UTF-8 by default.
 */
package net.shared.device.util

import java.security.MessageDigest

object StringHasher {

    /** MD5 of the UTF-8 text, as 32 lower-case hex digits. */
    fun hash(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
