/*
 * Receives playback state changes, plus media info once prepared and whenever the video size
 * changes.
 */
package net.veldedor.videodownloaderapp.player.main.playback.listener

import net.veldedor.videodownloaderapp.player.main.playback.media.MediaFileInfo

interface PlaybackListener {
    fun onPlay()
    fun onSeek()
    fun onPause()
    fun onComplete()
    fun onPrepared(fileInfo: MediaFileInfo)
    fun onVideoSizeChanged(fileInfo: MediaFileInfo)
}
