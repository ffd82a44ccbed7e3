/*
 * Starts one audio model in the library's MusicQueue and also appends it to the shared MusicPlayer
 * playlist, so the in-app mini player follows the same list; stop clears both.
 */
package net.veldedor.videodownloaderapp.file.browse.player.music

import me.vd.lib.audio.player.service.music.MusicItem
import me.vd.lib.audio.player.service.music.MusicQueue
import net.veldedor.videodownloaderapp.model.file.AudioModel

object MusicPlayHelper {
    @JvmStatic
    fun play(model: AudioModel) {
        MusicQueue.play(model.run {
            // The !! operators throw if mediaId or mediaLocalPath is null, before anything is
            // queued.
            MusicItem(
                mediaId!!,
                mediaName,
                mediaAlbum,
                mediaAlbum,
                mediaAlbum,
                audioPlayTime,
                mediaLocalPath!!,
                ""
            )
        })
        // The mini player walks the same list, in the same order.
        MusicPlayer.instance.setPlaylist(MusicPlayer.instance.getPlaylist() + model, 0)
    }

    fun stop() {
        MusicQueue.stop()
        MusicPlayer.instance.setPlaylist(emptyList(), 0)
    }
}
