package net.veldedor.videodownloaderapp.model.history

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A page the user opened in the browser, with the time it finished loading (milliseconds).
 */
@Entity(tableName = "browser_history")
data class History(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var uid: Long = 0,
    var url: String = "",
    var title: String? = null,
    var time: Long = 0
)
