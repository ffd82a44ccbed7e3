/*
 * Room queries over search_history; reads and clear-all are limited to one uid.
 */
package me.vd.lib.search.history.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface SearchHistoryDao {

    /** The user's keywords, newest first, each keyword once. */
    @Query("SELECT * FROM search_history WHERE uid = :uid GROUP BY content ORDER BY MAX(time) DESC")
    fun getAll(uid: Long): List<SearchHistoryEntity>

    /**
     * Adds a new row each time; repeats are merged only when getAll groups them.
     */
    @Insert
    fun insertHistory(entity: SearchHistoryEntity)

    @Query("DELETE FROM search_history WHERE uid = :uid")
    fun deleteAllHistory(uid: Long)

    /**
     * Matches on content alone, so the keyword is removed for every uid.
     */
    @Query("DELETE FROM search_history WHERE content = :content")
    fun deleteHistory(content: String)
}
