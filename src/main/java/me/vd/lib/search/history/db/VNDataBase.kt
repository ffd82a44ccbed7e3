/*
 * Room database at schema version 1 that exposes only the search-history DAO.
 */
package me.vd.lib.search.history.db

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [SearchHistoryEntity::class], version = 1, exportSchema = false)
abstract class VNDataBase : RoomDatabase() {

    abstract fun searchHistoryDao(): SearchHistoryDao
}
