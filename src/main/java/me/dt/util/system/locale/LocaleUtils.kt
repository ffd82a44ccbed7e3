/*
 * Language and country codes of the JVM default locale; either may be an empty string.
 */
package me.dt.util.system.locale

import java.util.Locale

object LocaleUtils {

    fun getLanguage(): String = Locale.getDefault().language

    fun getCountry(): String = Locale.getDefault().country
}
