package me.vd.lib.audio.player.service.music

/**
 * One entry of the play queue. duration is in milliseconds; path is the local file played.
 */
data class MusicItem(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val description: String,
    val duration: Long,
    val path: String,
    val coverUri: String
)
