/*
 * Email check that uses Android's built-in pattern against the whole text.
 */
package net.shared.common.util

import android.util.Patterns

object RegexUtils {

    fun isEmail(text: String): Boolean = Patterns.EMAIL_ADDRESS.matcher(text).matches()
}
