/*
 * Room DAO for the bookMark table, with every read filtered by uid. Insert suspends and replaces a
 * conflicting row. getBookMarks reads once, while observeBookMarks returns LiveData that Room
 * re-emits when the table changes.
 */
package net.veldedor.videodownloaderapp.model.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import net.veldedor.videodownloaderapp.model.bookmark.BookMark

@Dao
interface BookMarkDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBookMark(bookMark: BookMark)

    @Delete
    fun deleteBookMark(bookMark: BookMark)

    @Query("SELECT * FROM bookMark where uid=:uid order by uid desc")
    fun getBookMarks(uid: Long): MutableList<BookMark>

    @Query("SELECT * FROM bookMark where uid=:uid order by uid desc")
    fun observeBookMarks(uid: Long): LiveData<List<BookMark>>

    /**
     * Returns null when no row matches both this uid and this url.
     */
    @Query("SELECT * FROM bookMark where uid=:uid and url=:url")
    fun getBookMark(uid: Long, url: String): BookMark?

}
