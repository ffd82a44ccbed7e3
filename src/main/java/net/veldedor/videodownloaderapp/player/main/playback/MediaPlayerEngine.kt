/*
 * Wraps an Android MediaPlayer behind PlaybackEngine and forwards its events to an optional
 * PlaybackListener. The player is created lazily by setSurface or setSource, and nothing plays,
 * seeks or reports a position until a surface is set and asynchronous preparation has finished.
 * Both setSurface and onPrepared call play, so playback starts from whichever happens last. A
 * completed flag makes the next play rewind to zero, and pause records whether playback was
 * running so seekToCurrent can resume it.
 */
package net.veldedor.videodownloaderapp.player.main.playback

import android.media.MediaPlayer
import android.os.Build
import android.view.Surface
import net.veldedor.videodownloaderapp.player.main.playback.listener.PlaybackListener
import net.veldedor.videodownloaderapp.player.main.playback.media.MediaFileInfo
import net.veldedor.videodownloaderapp.player.util.TimeFormatter

class MediaPlayerEngine(
    private val listener: PlaybackListener?,
) : MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnVideoSizeChangedListener,
    PlaybackEngine {
    private var surface: Surface? = null
    private var player: MediaPlayer? = null
    private var source: MediaFileInfo
    private var prepared = false
    private var completed = false
    private var wasPlaying = false

    /**
     * False after release or with a null surface, which turns play, seek and pause into no-ops and
     * makes the getters return 0.
     */
    private val isReady: Boolean
        get() = surface != null && prepared

    init {
        source = MediaFileInfo()
    }

    /**
     * Returns early when a player exists, so listeners are registered once per player;
     * configuration exceptions are swallowed.
     */
    private fun createPlayer() {
        if (player != null) return
        player = MediaPlayer()
        try {
            player?.setScreenOnWhilePlaying(true)
            player?.setLooping(false)
            player?.setOnVideoSizeChangedListener(this)
            player?.setOnCompletionListener(this)
            player?.setOnPreparedListener(this)
            play()
        } catch (_: Exception) {
        }
    }

    override fun setSurface(holder: Surface?) {
        surface = holder
        createPlayer()
        player?.setSurface(holder)
        play()
    }

    override fun setSource(inputVideo: MediaFileInfo) {
        source = inputVideo
        createPlayer()
        // reset returns the player to the idle state, which setDataSource requires, also while an
        // earlier source is still preparing or after it failed.
        prepared = false
        player?.reset()
        // If setDataSource or prepareAsync throws, prepared stays false and the engine stays not
        // ready.
        try {
            player?.setDataSource(source.filePath)
            player?.prepareAsync()
        } catch (_: Exception) {
        }
    }

    override fun onPrepared(mp: MediaPlayer) {
        prepared = true
        listener?.onPrepared(source)
        play()
    }

    /**
     * The completed guard reports completion once, until play or seekTo clears it.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (!completed) {
            completed = true
            player?.seekTo(getDuration().toInt())
            listener?.onComplete()
        }
    }

    override fun onVideoSizeChanged(
        mp: MediaPlayer,
        width: Int,
        height: Int,
    ) {
        // Writes the size into the same object passed to setSource, so the caller's instance sees
        // it.
        source.let {
            it.width = width
            it.height = height
            listener?.onVideoSizeChanged(it)
        }
    }

    override fun play() {
        if (isReady.not() || isPlaying()) return
        if (completed) {
            completed = false
            player?.seekTo(0)
        }
        player?.start()
        listener?.onPlay()
    }

    /**
     * Seeking to or past the duration sets completed and skips resuming: with duration 60000,
     * seekTo(60000, true) starts nothing and the next play rewinds to 0.
     */
    override fun seekTo(progress: Long, resume: Boolean) {
        if (isReady.not()) return
        // The SEEK_CLOSEST overload needs API 26; older versions take an Int position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            player?.seekTo(progress, MediaPlayer.SEEK_CLOSEST)
        } else {
            player?.seekTo(progress.toInt())
        }
        listener?.onSeek()
        completed = progress >= getDuration()
        if (resume && completed.not()) {
            player?.start()
            listener?.onPlay()
        }
    }

    /**
     * wasPlaying changes only in pause, so this resumes only if playback was running at the last
     * pause.
     */
    override fun seekToCurrent() {
        if (isReady.not()) return
        val currPos: Long = (player?.currentPosition ?: 0).toLong()
        seekTo(currPos, wasPlaying)
    }

    override fun pause() {
        if (isReady.not()) return
        wasPlaying = player?.isPlaying() ?: false
        if (wasPlaying.not()) return
        player?.pause()
        listener?.onPause()
    }

    override fun release() {
        player?.release()
        // A released player must not be reached again by play, seek or the position getters.
        player = null
        prepared = false
    }

    override fun isPlaying(): Boolean = isReady && player?.isPlaying() ?: false

    override fun getCurrentPosition(): Long =
        if (isReady) {
            val currPos = player?.currentPosition?.toLong() ?: 0L
            val dur = player?.duration?.toLong() ?: 0L
            TimeFormatter.clampLongToMax(currPos, dur)
        } else {
            0
        }

    override fun getDuration(): Long = if (isReady) player?.duration?.toLong() ?: 0 else 0
}
