/*
 * Null-safe text check built on Kotlin's isNullOrBlank.
 */
package me.vd.lib.search.history.util

object StringUtil {

    /** True for null, empty or blank text. */
    fun isNull(s: String?): Boolean = s.isNullOrBlank()
}
