/*
 * Central language settings: a fixed list of codes with native names and string resources, all
 * keyed by the same strings, including the Arabic entry written in Arabic script and "ur-rPK".
 * getCurrentLanguage returns the choice saved in MMKV under KEY_LANGUAGE_SELECTED, else a default
 * taken from the system locale. appendLangParam tags URLs with that code, and setLocale turns a
 * code into a Locale that keeps the system country and applies it to a context's resources.
 * instance and getInstance both return the object itself.
 */
package net.veldedor.videodownloaderapp.language

import android.content.Context
import android.os.Build
import android.os.LocaleList
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.R
import java.util.Locale

object LanguageManager {
        /**
         * Order here is the order rows appear on the settings screen; each entry must also be a
         * key in both maps below.
         */
        val languageCodes = arrayOf(
            "en",
            "العربية",
            "fr",
            "bn",
            "es",
            "hi",
            "in",
            "pt",
            "ru",
            "tr",
            "ur-rPK",
            "vi"
        )

        /**
         * Its keys also serve as the supported set in getCurrentLanguage.
         */
        val languageNames = mapOf(
            "en" to "United States",
            "العربية" to "العربية",
            "fr" to "Français",
            "bn" to "বাংলা",
            "es" to "Spain",
            "hi" to "िन्दी",
            "in" to "India",
            "pt" to "Portugal",
            "ru" to "Russia",
            "tr" to "Turkey",
            "ur-rPK" to "اردو",
            "vi" to "Tiếng Việt"
        )

        val languageResIds = mapOf(
            "en" to R.string.language_en,
            "العربية" to R.string.language_ar,
            "fr" to R.string.language_fr,
            "bn" to R.string.language_bn,
            "es" to R.string.language_es,
            "hi" to R.string.language_hi,
            "in" to R.string.language_in,
            "pt" to R.string.language_pt,
            "ru" to R.string.language_ru,
            "tr" to R.string.language_tr,
            "ur-rPK" to R.string.language_ur,
            "vi" to R.string.language_vi
        )
        /**
         * The one shared instance.
         */
        @get:JvmName("instanceProp")
        val instance get() = this
        fun getInstance() = this
        fun getLanguageName(code: String): String? {
            return languageNames.get(code)
        }
        fun getLanguageResId(code: String): Int? {
            return languageResIds.get(code)
        }

    /** The current language code. */
    val language: String
        get() = getCurrentLanguage()
    /**
     * Recomputed on each access: on API 24+ the first LocaleList entry, otherwise or when that
     * list is empty, Locale.getDefault().
     */
    private val systemLocale: Locale
        get(){
            val systemLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val locales = LocaleList.getDefault()
                if (!locales.isEmpty) locales[0] else null
            } else {
                null
            }
            val locale: Locale = if (systemLocale != null) systemLocale else Locale.getDefault()
            return locale
        }
    /**
     * Code "in" is sent as "id". Example with "fr": "a/b" becomes "a/b?lang=fr", and "a/b?q=1"
     * becomes "a/b?q=1&lang=fr".
     */
    fun appendLangParam(baseUrl: String):String{
        val lang = getCurrentLanguage()
        val param = if(lang=="in") "id" else lang
        return if (baseUrl.contains("?")) {
            "$baseUrl&lang=$param"
        } else {
            "$baseUrl?lang=$param"
        }
    }
    // Saved choice, else the system language if supported, else English
    fun getCurrentLanguage(): String {
        val lang = systemLocale.language ?: "en"
        // Example: system language "ru" is a key, so the default is "ru"; "de" is not, so the
        // default is "en".
        val defaultLanguage = if(languageNames.containsKey(lang)) lang else "en"

        // A saved choice always wins over the computed default.
        return MmkvManager.getInstance().getString("KEY_LANGUAGE_SELECTED",defaultLanguage)
    }
    /**
     * Changes the Configuration of this context's Resources in place, so only that Resources
     * instance sees the new locale.
     */
    fun setLocale(language: String, context: Context) {
        val resources = context.resources
        val config = resources.configuration
        val metrics = resources.displayMetrics
        config.setLocale(getLocaleForLanguage(language))
        resources.updateConfiguration(config, metrics)
    }

    fun getLocaleForLanguage(language: String): Locale {
        val systemLocale = systemLocale
        val country: String? = systemLocale.country
        // The system country is kept, so "fr" under a system es_MX locale gives fr_MX; an unlisted
        // code returns the system locale itself.
        when (language) {
            "ur-rPK" -> return Locale("ur", country)
            "en" -> return Locale(Locale.ENGLISH.getLanguage(), country)
            "es" -> return Locale("es", country) // Spanish
            "tr" -> return Locale("tr", country) // Turkish
            "ru" -> return Locale("ru", country) // Russian

            "fr" -> return Locale(Locale.FRENCH.getLanguage(), country)
            "العربية" -> return Locale("ar", country) // Arabic
            "bn" -> return Locale("bn", country) // Bengali
            "hi" -> return Locale("hi", country) // Hindi
            "in" -> return Locale("in", country) // Indonesian
            "vi" -> return Locale("vi", country) // Vietnamese
            "pt" -> return Locale("pt", country) // Portuguese

            else -> return systemLocale
        }
    }
}
