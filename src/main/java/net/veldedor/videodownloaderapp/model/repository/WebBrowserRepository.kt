/*
 * One shared instance in the process over the Room DAOs for browser history and bookmarks. Each
 * call reaches the database through VDDataBase.current, so it uses whatever database is registered
 * at that moment. History reads load all of a user's rows and then filter and sort them in memory.
 * Saving a bookmark checks for a duplicate and the per-user limit before inserting.
 */
package net.veldedor.videodownloaderapp.model.repository

import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import net.veldedor.videodownloaderapp.model.db.VDDataBase
import net.veldedor.videodownloaderapp.model.history.History

/**
 * Browser history and bookmarks in the app's database. Calls block: run them off the main thread.
 * Without a database (the application not started) reads give nothing and writes are dropped.
 */
class WebBrowserRepository private constructor() {

    companion object {
        /** Most bookmarks one user may keep. */
        const val BOOKMARK_LIMIT = 100

        /** saveBookMark results. */
        const val BOOKMARK_SAVED = 0
        /**
         * Failures are negative, so any result below BOOKMARK_SAVED means nothing was written.
         */
        const val BOOKMARK_LIMIT_REACHED = -1
        const val BOOKMARK_NOT_SAVED = -2

        /**
         * JvmField and JvmStatic give Java both WebBrowserRepository.instance and getInstance()
         * for the same object.
         */
        @JvmField
        val instance = WebBrowserRepository()

        @JvmStatic
        fun getInstance(): WebBrowserRepository = instance
    }

    /** The application's database (MyApplication.database, registered as it is built). */
    private val database: VDDataBase?
        get() = VDDataBase.current

    /** The user's history from `time` (milliseconds) on, newest first. */
    fun getHistories(uid: Long, time: Long): List<History> {
        // The DAO's list is changed in place, so it must be mutable. A missing database gives an
        // empty list.
        val list = database?.browserHistoryDao()?.getAllHistory(uid) ?: return emptyList()
        // Keeps entries at or after time; e.g. with time = 1000 an entry at 999 goes and one at
        // 1000 stays, and time = 0 keeps them all.
        list.removeAll { it.time < time }
        // Sorted here, so the DAO's own order does not matter.
        list.sortByDescending { it.time }
        return list
    }

    fun addHistory(history: History) {
        database?.browserHistoryDao()?.insertHistory(history)
    }

    fun deleteHistory(history: History) {
        database?.browserHistoryDao()?.deleteHistory(history)
    }

    fun deleteAllHistory(uid: Long) {
        database?.browserHistoryDao()?.deleteAllHistory(uid)
    }

    /**
     * Saves a bookmark: BOOKMARK_SAVED, BOOKMARK_NOT_SAVED when the user has this url already (or
     * there is no database), or
     * BOOKMARK_LIMIT_REACHED when the user has BOOKMARK_LIMIT bookmarks.
     */
    suspend fun saveBookMark(bookMark: BookMark): Int {
        // A missing database and a duplicate url return the same code.
        val dao = database?.bookMarkDao() ?: return BOOKMARK_NOT_SAVED
        // The duplicate check comes first, so a repeated url gives NOT_SAVED even when the user is
        // also at the limit.
        if (dao.getBookMark(bookMark.uid, bookMark.url) != null) {
            return BOOKMARK_NOT_SAVED
        }
        // The whole list counts: with 99 saved the next one goes in, and with 100 saved it is
        // refused.
        if (dao.getBookMarks(bookMark.uid).size >= BOOKMARK_LIMIT) {
            return BOOKMARK_LIMIT_REACHED
        }
        dao.insertBookMark(bookMark)
        return BOOKMARK_SAVED
    }

    fun deleteBookMark(bookMark: BookMark) {
        database?.bookMarkDao()?.deleteBookMark(bookMark)
    }
}
