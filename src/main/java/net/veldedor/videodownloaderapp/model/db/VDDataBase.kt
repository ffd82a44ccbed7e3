package net.veldedor.videodownloaderapp.model.db

import androidx.room.Database
import androidx.room.DatabaseConfiguration
import androidx.room.RoomDatabase

import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import net.veldedor.videodownloaderapp.model.history.History

/**
 * Changing BookMark or History columns needs a version bump; the schema is not exported.
 */
@Database(entities = [BookMark::class, History::class],version = 1, exportSchema = false)
abstract class VDDataBase : RoomDatabase() {

    abstract fun bookMarkDao(): BookMarkDao

    abstract fun browserHistoryDao(): BrowserHistoryDao

    companion object {
        /**
         * The database built last: in the app, the one MyApplication builds ("db_main",
         * MyApplication.database). Null until it is built.
         */
        @Volatile
        @JvmStatic
        var current: VDDataBase? = null
            private set
    }

    override fun init(configuration: DatabaseConfiguration) {
        super.init(configuration)
        current = this
    }

}
