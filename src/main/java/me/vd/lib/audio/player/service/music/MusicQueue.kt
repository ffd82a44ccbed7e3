package me.vd.lib.audio.player.service.music

import android.media.AudioManager
import android.media.MediaPlayer
import java.io.IOException

/**
 * The audio player's play queue and its playback. Items are queued first (add or play), then the
 * player screen plays them from an index.
 */
object MusicQueue : MediaPlayer.OnCompletionListener {
    private val items = ArrayList<MusicItem>()
    private var mediaPlayer: MediaPlayer? = null
    private var prepared = false

    /** Index of the item loaded last; 0 for a new queue. */
    var currentIndex = 0
        private set

    fun add(item: MusicItem) {
        items.add(item)
    }

    /**
     * Queues the item; playback starts only through playAt.
     */
    fun play(item: MusicItem) {
        add(item)
    }

    /**
     * Stops playback and empties the queue.
     */
    fun stop() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
        items.clear()
        currentIndex = 0
    }

    fun size(): Int = items.size

    fun getCurrent(): MusicItem? = items.getOrNull(currentIndex)

    /**
     * Loads the item at index and starts it; false when the index is outside the queue or the file
     * cannot be played.
     */
    fun playAt(index: Int): Boolean {
        val item = items.getOrNull(index) ?: return false
        currentIndex = index
        val player = mediaPlayer ?: MediaPlayer().also {
            it.setAudioStreamType(AudioManager.STREAM_MUSIC)
            it.setOnCompletionListener(this)
            mediaPlayer = it
        }
        prepared = false
        player.reset()
        try {
            player.setDataSource(item.path)
            player.prepare()
        } catch (e: IOException) {
            return false
        } catch (e: IllegalArgumentException) {
            return false
        } catch (e: IllegalStateException) {
            return false
        }
        prepared = true
        player.start()
        return true
    }

    fun isPlaying(): Boolean = prepared && mediaPlayer?.isPlaying == true

    fun pause() {
        if (isPlaying()) {
            mediaPlayer?.pause()
        }
    }

    /**
     * Continues the loaded item, or loads the current one when nothing is loaded.
     */
    fun resume() {
        if (!prepared) {
            playAt(currentIndex)
        } else if (mediaPlayer?.isPlaying == false) {
            mediaPlayer?.start()
        }
    }

    fun next(): Boolean = playAt(currentIndex + 1)

    fun previous(): Boolean = playAt(currentIndex - 1)

    fun seekTo(positionMs: Long) {
        if (prepared) {
            mediaPlayer?.seekTo(positionMs.toInt())
        }
    }

    fun getPosition(): Long = if (prepared) (mediaPlayer?.currentPosition ?: 0).toLong() else 0L

    fun getDuration(): Long = if (prepared) (mediaPlayer?.duration ?: 0).toLong() else 0L

    /**
     * Moves on to the next item; the last one stays at its end.
     */
    override fun onCompletion(mp: MediaPlayer) {
        if (currentIndex + 1 < items.size) {
            playAt(currentIndex + 1)
        }
    }
}
