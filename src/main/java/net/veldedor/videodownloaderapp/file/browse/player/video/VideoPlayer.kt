/*
 * Abstract link between a PlayView and a player implementation. Subclasses receive the view's
 * texture callbacks through SurfaceTextureListener, keep the texture in surfaceTexture and
 * implement the playback controls.
 */
package net.veldedor.videodownloaderapp.file.browse.player.video

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * Player behind a PlayView: receives the view's texture callbacks and plays on its surface.
 * Positions and durations are in milliseconds.
 */
abstract class VideoPlayer(protected val playView: PlayView) : TextureView.SurfaceTextureListener {

    /**
     * The texture the player draws on, kept across the view's texture callbacks.
     */
    protected var surfaceTexture: SurfaceTexture? = null

    abstract fun start()

    abstract fun pause()

    abstract fun isPlaying(): Boolean

    abstract fun seekTo(timeMills: Long)

    /**
     * destroy only forwards here, so all of a subclass's teardown belongs in this method.
     */
    abstract fun release()

    abstract fun getCurrentPosition(): Long

    abstract fun getDuration(): Long

    /**
     * Called when the screen closes: releases the player.
     */
    fun destroy() {
        release()
    }
}
