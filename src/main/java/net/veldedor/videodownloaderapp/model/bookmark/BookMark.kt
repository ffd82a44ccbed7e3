package net.veldedor.videodownloaderapp.model.bookmark

import androidx.room.Entity

/**
 * A saved page of one user; saving the same url again replaces the row.
 */
@Entity(tableName = "bookMark", primaryKeys = ["uid", "url"])
data class BookMark(
    var uid: Long = 0,
    var url: String = "",
    var name: String? = null,
    var picUrl: String? = null
)
