/*
 * Process-wide singleton that plays a list of AudioModel tracks through one MediaPlayer.
 * setPlaylist stores a copy of the list and releases any loaded track. After that, play() goes
 * through loadCurrent, which creates a new MediaPlayer, prepares the current path synchronously
 * and starts it. next and previous wrap the index and reload. Registered listeners receive play,
 * pause, completion and close events, plus a percentage progress once a second while playing. The
 * initialized flag records whether mediaPlayer may still be used after a release.
 */
package net.veldedor.videodownloaderapp.file.browse.player.music

import android.media.AudioManager
import android.media.MediaPlayer
import java.io.IOException
import net.veldedor.videodownloaderapp.model.file.AudioModel
import net.veldedor.videodownloaderapp.other.IntervalTimer

class MusicPlayer : MediaPlayer.OnCompletionListener,
    MediaPlayer.OnPreparedListener {
    private var mediaPlayer: MediaPlayer
    /**
     * Set to false after every release; play, pause, isPlaying and loadCurrent check it before
     * touching mediaPlayer.
     */
    private var initialized = false
    private var playlist = ArrayList<AudioModel>()
    private var currentIndex: Int = 0
    val listeners = ArrayList<PlayerListener>()

    init {
        mediaPlayer = MediaPlayer()
        initPlayer()
    }

    private val progressTimer = IntervalTimer(1000)
    private val progressListener = object : IntervalTimer.TickListener {
        override fun onTick(time: Long?) {
            if (isPlaying()) {
                // Percent of the track: 45000 ms into a 180000 ms track gives 4500000 / 180000 =
                // 25; multiplying by a Long before dividing keeps the fraction.
                val progress = mediaPlayer.currentPosition * 100L / mediaPlayer.duration
                listeners.forEach {
                    it.onProgress(progress)
                }
            }
        }
    }

    /**
     * A released MediaPlayer cannot be reused, so a new one is created and the listeners are
     * attached again.
     */
    private fun initPlayer() {
        mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnPreparedListener(this)
        initialized = true
    }

    fun getCurrentAudio(): AudioModel? =
        if (currentIndex in 0 until playlist.size) playlist[currentIndex] else null


    fun getPlaylist(): List<AudioModel> = playlist

    /**
     * Replaces the playlist and moves to index (0 when it is outside the list). A loaded track is
     * released, so the next play() loads the new current track.
     */
    fun setPlaylist(list: List<AudioModel>, index: Int) {
        if (initialized) {
            // pause notifies listeners with onPause only if the player was actually playing.
            pause()
            mediaPlayer.reset()
            mediaPlayer.release()
            initialized = false
        }
        playlist = ArrayList(list)
        // The index is checked against the new list, e.g. size 3 with index 5 becomes 0.
        currentIndex = if (index in list.indices) index else 0
    }

    private fun currentPath(): String? {
        return if (currentIndex in 0 until playlist.size) playlist[currentIndex].mediaLocalPath else null
    }

    fun play() {
        // When released, the current track is loaded instead; loadCurrent then calls play again
        // with initialized set to true.
        if (!initialized) {
            loadCurrent()
            return
        }
        // No effect when already playing, so onPlay is not sent twice.
        if (!mediaPlayer.isPlaying) {
            progressTimer.start(progressListener)
            mediaPlayer.start()
            listeners.forEach { it.onPlay() }
        }
    }

    fun pause() {
        if (!initialized) {
            return
        }
        if (mediaPlayer.isPlaying) {
            progressTimer.stop()
            mediaPlayer.pause()
            listeners.forEach { it.onPause() }
        }
    }

    fun isPlaying(): Boolean {
        if (!initialized) {
            return false
        }
        return mediaPlayer.isPlaying
    }

    /**
     * prepare() blocks until the file is ready; any failure is swallowed, leaving the player reset
     * and silent, and a blank path also stops here without playing.
     */
    fun loadCurrent() {
        if (!initialized) {
            initPlayer()
        }
        pause()
        mediaPlayer.reset()
        try {
            if (currentPath().isNullOrBlank()) return
            mediaPlayer.setDataSource(currentPath())
            mediaPlayer.prepare()
            play()
        } catch (e: IOException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: SecurityException) {
        } catch (e: IllegalStateException) {
        }
    }

    fun next() {
        if (playlist.isEmpty()) {
            return
        }
        // Wraps forward: with 3 tracks, index 2 becomes 3 and then 0.
        currentIndex++
        if (currentIndex < 0 || currentIndex >= playlist.size) {
            currentIndex = 0
        }
        loadCurrent()
    }

    fun previous() {
        if (playlist.isEmpty()) {
            return
        }
        // Wraps backward: from index 0 it becomes -1 and then size - 1.
        currentIndex--
        if (currentIndex < 0 || currentIndex >= playlist.size) {
            currentIndex = playlist.size - 1
        }
        loadCurrent()
    }

    fun addListener(listener: PlayerListener) {
        // A listener that is already registered is not added twice.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: PlayerListener) {
        listeners.remove(listener)
    }

    // Releases the player, notifies every listener and drops them all
    fun close() {
        pause()
        mediaPlayer.reset()
        mediaPlayer.release()
        // After release the next play() goes through loadCurrent and builds a new MediaPlayer.
        initialized = false
        listeners.forEach {
            it.onClose()
        }
        listeners.clear()
    }

    /**
     * Listeners hear of the completion first, then next() starts the following track, looping from
     * the last track back to the first.
     */
    override fun onCompletion(mp: MediaPlayer) {
        listeners.forEach {
            it.onTrackCompleted()
        }
        next()
    }

    override fun onPrepared(mp: MediaPlayer) {
        listeners.forEach {

        }
    }

    interface PlayerListener {
        fun onProgress(progress: Long)

        fun onTrackCompleted()

        fun onPlay()

        fun onClose()

        fun onPause()
    }


    companion object {
        /**
         * SYNCHRONIZED ensures a single instance even if several threads touch it first at once.
         */
        private val instanceLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { MusicPlayer() }
        val instance: MusicPlayer by instanceLazy

    }
}
