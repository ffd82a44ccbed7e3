/*
 * Formats history timestamps as display strings and loads browsing history limited to the past
 * week. A single locale-bound SimpleDateFormat is built once in the companion's init block, using
 * the language current at that moment, and every call to formatRelativeTime shares it.
 * loadHistories passes a page size and a cutoff from getWeekAgoMillis to the repository.
 */
package net.veldedor.videodownloaderapp.history

import java.text.SimpleDateFormat
import java.util.Calendar
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.model.history.History
import net.veldedor.videodownloaderapp.model.repository.WebBrowserRepository

class HistoryHelper {

    companion object {

        private val dateFormat: SimpleDateFormat

        /**
         * The JvmName avoids a JVM signature clash between this property's generated getter and
         * the explicit getInstance() below.
         */
        @get:JvmName("instanceProp")
        val instance: HistoryHelper by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HistoryHelper()
        }

        fun getInstance() = instance

        init {
            val lang = LanguageManager.getCurrentLanguage()
            val locale = LanguageManager.getLocaleForLanguage(lang)
            dateFormat = SimpleDateFormat("", locale)
        }


        @JvmStatic
        fun formatRelativeTime(timestamp: Long): String {
            val dateNow = Calendar.getInstance()
            val date = Calendar.getInstance()
            dateNow.timeInMillis = System.currentTimeMillis()
            date.timeInMillis = timestamp
            // Only same-year dates get a day difference, so 31 Dec against 1 Jan gets
            // Int.MAX_VALUE and falls to the plain format; day 45 against day 44 gives 1 and a
            // "yesterday" prefix, while a future date gives a negative value and also falls to the
            // plain format.
            val dayDiff =
                if (dateNow.get(Calendar.YEAR) == date.get(Calendar.YEAR)) dateNow.get(Calendar.DAY_OF_YEAR) - date.get(
                    Calendar.DAY_OF_YEAR
                ) else Int.MAX_VALUE
            return when (dayDiff) {
                0 -> {
                    "${MyApplication.get().getString(R.string.today)} - ${dateFormat.format(timestamp)}"
                }

                1 -> {
                    "${MyApplication.get().getString(R.string.yesterday)} - ${dateFormat.format(timestamp)}"

                }

                else -> {
                    dateFormat.format(timestamp)
                }
            }
        }

        /**
         * 7*24*60*60*1000 = 604,800,000, which fits in Int before being subtracted from the Long
         * current time.
         */
        fun getWeekAgoMillis() = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000
    }

    fun loadHistories(pageSize: Long): List<History> {
        return WebBrowserRepository.instance.getHistories(pageSize, getWeekAgoMillis())
    }


}
