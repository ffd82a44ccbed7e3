/*
 * Room DAO for the browser_history table: reads and bulk deletes cover one uid's rows, and
 * inserting a History that conflicts with an existing row replaces it.
 */
package net.veldedor.videodownloaderapp.model.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import net.veldedor.videodownloaderapp.model.history.History

@Dao
interface BrowserHistoryDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHistory(history: History)

    @Delete
    fun deleteHistory(history: History)

    @Query("SELECT * FROM browser_history where uid=:uid")
    fun getAllHistory(uid: Long): MutableList<History>

    @Query("DELETE FROM browser_history where uid=:uid")
    fun deleteAllHistory(uid: Long)
}
