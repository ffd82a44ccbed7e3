package net.veldedor.videodownloaderapp.file.browse.player.music

import me.vd.lib.audio.player.service.core.MusicItem
import me.vd.lib.audio.player.service.core.MusicQueue
import net.veldedor.videodownloaderapp.model.file.AudioModel

object MusicPlayHelper {
    @JvmStatic
    fun play(model: AudioModel) {
        // mediaId and mediaLocalPath must be non-null, or !! throws. mediaAlbum fills three
        // MusicItem fields.
        MusicQueue.play(model.run {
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
    }

    fun stop() {
        MusicQueue.stop()
    }
}
