/*
 * Player contract for transport control, surface and source binding, and position queries in Long
 * milliseconds.
 */
package net.veldedor.videodownloaderapp.player.main.playback

import android.view.Surface
import net.veldedor.videodownloaderapp.player.main.playback.media.MediaFileInfo

interface PlaybackEngine {
    fun play()
    fun seekTo(progress: Long, resume: Boolean)
    fun seekToCurrent()
    fun pause()
    fun release()

    fun setSurface(holder: Surface?)
    fun setSource(inputVideo: MediaFileInfo)

    fun getCurrentPosition(): Long
    fun getDuration(): Long
    fun isPlaying(): Boolean
}
