package me.vd.lib.browser.history

import java.text.DateFormat
import java.util.Date
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.history.model.History
import me.vd.lib.browser.model.repository.WebBrowserRepository

/**
 * Reads the browsing history for the history screen.
 */
class HistoryManager private constructor() {

    companion object {
        @JvmField
        val instance = HistoryManager()

        @JvmStatic
        fun getInstance(): HistoryManager = instance

        /** The day header of a history group, in the host's language ("Dec 16, 2026"). */
        @JvmStatic
        fun formatTime(time: Long): CharSequence =
            DateFormat.getDateInstance(DateFormat.MEDIUM, AppConfig.getInstance().locale).format(Date(time))
    }

    /** The user's history, newest first. Blocks: call it off the main thread. */
    fun getHistories(userId: Long): List<History> =
        WebBrowserRepository.getInstance().getHistories(userId, 0L)
}
