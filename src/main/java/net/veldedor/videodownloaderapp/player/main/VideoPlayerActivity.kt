/*
 * Plays a list of local video paths on a TextureView, starting at a given index. onCreate wires
 * one MediaPlayerEngine to the control bar and the touch controller, both registered with a shared
 * ControlsController, and starts the chosen file. The texture callbacks give the engine a Surface
 * when one exists and take it back when it goes. Engine events reach the control bar through a
 * separate listener object, while the activity answers control and gesture callbacks by driving
 * the engine, the stream volume and the window brightness.
 */
package net.veldedor.videodownloaderapp.player.main

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import net.veldedor.videodownloaderapp.player.R
import net.veldedor.videodownloaderapp.player.main.controller.controls.PlayerControlsView
import net.veldedor.videodownloaderapp.player.main.controller.controls.listener.PlayerControlsListener
import net.veldedor.videodownloaderapp.player.main.controller.touch.PlayerTouchController
import net.veldedor.videodownloaderapp.player.main.controller.touch.callback.GestureCallback
import net.veldedor.videodownloaderapp.player.main.controls.ControlsController
import net.veldedor.videodownloaderapp.player.main.gesture.state.ProgressState
import net.veldedor.videodownloaderapp.player.main.playback.MediaPlayerEngine
import net.veldedor.videodownloaderapp.player.main.playback.listener.PlaybackListener
import net.veldedor.videodownloaderapp.player.main.playback.media.MediaFileInfo
import net.veldedor.videodownloaderapp.player.util.FileUtil
import net.veldedor.videodownloaderapp.player.util.ScreenBrightness

/**
 * Full-screen player for local video files: plays EXTRA_VIDEO_PATHS from EXTRA_PLAY_INDEX on a
 * TextureView through the player kit (engine, control bar, lock and touch gestures).
 */
class VideoPlayerActivity : AppCompatActivity(), PlayerControlsListener, GestureCallback,
    TextureView.SurfaceTextureListener {

    companion object {
        /**
         * The keys a caller uses for the path array and the start index.
         */
        const val EXTRA_VIDEO_PATHS = "extra_video_paths"
        const val EXTRA_PLAY_INDEX = "extra_play_index"
    }

    /**
     * Empty until onCreate; indexes into it are range-checked before playAt is called.
     */
    private var videoPaths: Array<String> = arrayOf()
    private var playIndex = 0
    private lateinit var engine: MediaPlayerEngine
    private lateinit var controlsController: ControlsController
    private lateinit var playerControlsView: PlayerControlsView
    private lateinit var playerTouchController: PlayerTouchController
    private lateinit var textureView: TextureView
    private var surface: Surface? = null
    private var audioManager: AudioManager? = null
    /**
     * Set in onSeekStart and read in onSeekEnd, so a drag restores the play state it interrupted.
     */
    private var resumeAfterSeek = false

    /**
     * The activity itself serves as the context the gesture callbacks ask for.
     */
    override val context: Context
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        // A missing extra gives an empty list, and then nothing plays.
        videoPaths = intent.getStringArrayExtra(EXTRA_VIDEO_PATHS) ?: arrayOf()
        playIndex = intent.getIntExtra(EXTRA_PLAY_INDEX, 0)
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Built before the views that take it, since both the control bar and the touch controller
        // hold this engine.
        engine = MediaPlayerEngine(playbackListener)
        controlsController = ControlsController(findViewById(R.id.ivPopLock))
        playerControlsView = PlayerControlsView(
            engine,
            controlsController,
            this,
            findViewById(R.id.vgPlayerControls),
            findViewById(R.id.vgPlayerTitle)
        )
        playerTouchController = PlayerTouchController(engine, controlsController, this, findViewById(R.id.vgPlayerTouch))
        // addListener returns the controller, so both listeners are registered in one chain.
        controlsController.addListener(playerControlsView).addListener(playerTouchController)

        textureView = findViewById(R.id.textureVideo)
        // playAt runs right after this, before the texture exists, so the engine has a source
        // first and gets its surface later in onSurfaceTextureAvailable.
        textureView.surfaceTextureListener = this
        playerControlsView.applyLayoutSize(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
        // An index out of range falls back to 0; e.g. index 5 with three paths plays the first
        // file.
        if (playIndex !in videoPaths.indices) {
            playIndex = 0
        }
        if (videoPaths.isNotEmpty()) {
            playAt(playIndex)
        }
    }

    private fun playAt(index: Int) {
        playIndex = index
        // Callers must pass a valid index, since playAt does not check it.
        val path = videoPaths[index]
        // The title falls back to the full path when no file name can be taken from it.
        findViewById<TextView>(R.id.tvVideoName).text = FileUtil.getFileName(path) ?: path
        engine.setSource(MediaFileInfo(path, FileUtil.getFileName(path) ?: ""))
    }

    override fun onPause() {
        super.onPause()
        engine.pause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes only when the video was playing at onPause.
        engine.seekToCurrent()
    }

    override fun onDestroy() {
        playerControlsView.setProgressUpdating(false)
        playerControlsView.setAutoHide(false)
        // The engine is released before the surface, so it stops using the surface before the
        // surface is freed.
        engine.release()
        surface?.release()
        surface = null
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps the control layout in step with rotations that do not recreate the activity.
        playerControlsView.applyLayoutSize(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
    }

    // TextureView.SurfaceTextureListener

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // One Surface per texture; the engine draws on it until the texture is destroyed.
        surface = Surface(texture)
        engine.setSurface(surface)
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // Pause, detach, then release: the engine lets go of the surface before the surface is
        // freed.
        engine.pause()
        engine.setSurface(null)
        surface?.release()
        surface = null
        // Returning true lets the TextureView release the texture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
    }

    /**
     * A separate object: PlaybackListener.onPause would otherwise clash with Activity.onPause.
     */
    private val playbackListener = object : PlaybackListener {
        // Progress updating is on only while playing: onPlay turns it on, and onPause and
        // onComplete turn it off.
        override fun onPlay() {
            playerControlsView.updatePlayButton(true)
            playerControlsView.setProgressUpdating(true)
        }

        override fun onPause() {
            playerControlsView.updatePlayButton(false)
            playerControlsView.setProgressUpdating(false)
        }

        override fun onSeek() {
            playerControlsView.updateProgress()
        }

        override fun onComplete() {
            playerControlsView.setProgressUpdating(false)
            playerControlsView.updatePlayButton(false)
            playerControlsView.setVisible(true, false)
        }

        override fun onPrepared(fileInfo: MediaFileInfo) {
            // The progress is refreshed as soon as the file is prepared, before any play event.
            playerControlsView.updateProgress()
        }

        override fun onVideoSizeChanged(fileInfo: MediaFileInfo) {
            // The texture is resized each time the engine reports new video dimensions.
            fitVideoSize(fileInfo)
        }
    }

    /**
     * Fits the video into the screen with its own aspect ratio.
     */
    private fun fitVideoSize(fileInfo: MediaFileInfo) {
        // Unknown or zero dimensions leave the layout as it is.
        if (fileInfo.width <= 0 || fileInfo.height <= 0) return
        val root = findViewById<View>(R.id.vgPlayerRoot)
        // Before the first layout the root measures 0, so the display size is used instead.
        val rootWidth = if (root.width > 0) root.width else resources.displayMetrics.widthPixels
        val rootHeight = if (root.height > 0) root.height else resources.displayMetrics.heightPixels
        val params = textureView.layoutParams as FrameLayout.LayoutParams
        // Example: a 1080x2160 root (ratio 0.5) and a video with ratio 1.78 take the else branch,
        // with width 1080 and height 1080 / 1.78 ≈ 607. A 2160x1080 root (ratio 2.0) takes this
        // branch, with height 1080 and width about 1920.
        if (rootWidth * 1f / rootHeight > fileInfo.getAspectRatio()) {
            params.height = rootHeight
            params.width = (rootHeight * fileInfo.getAspectRatio()).toInt()
        } else {
            params.width = rootWidth
            params.height = (rootWidth / fileInfo.getAspectRatio()).toInt()
        }
        textureView.layoutParams = params
    }

    // PlayerControlsListener and SeekListener (shared by the seek bar and the drag gesture)

    /**
     * The engine pauses while the position is dragged and plays on afterwards if it was playing.
     */
    override fun onSeekStart() {
        playerControlsView.setAutoHide(false)
        // Stored before pausing, because isPlaying is false after the pause.
        resumeAfterSeek = engine.isPlaying()
        engine.pause()
    }

    override fun onSeek(positionMs: Long) {
        engine.seekTo(positionMs, false)
    }

    override fun onSeekEnd() {
        if (resumeAfterSeek) {
            engine.play()
        }
        // Auto-hide comes back only while the controls are showing.
        if (playerControlsView.controlsShown) {
            playerControlsView.setAutoHide(true)
        }
    }

    override fun onPrevious() {
        // There is no wrap-around: Previous does nothing at the first file, and Next does nothing
        // at the last.
        if (playIndex - 1 in videoPaths.indices) {
            playAt(playIndex - 1)
        }
    }

    override fun onNext() {
        if (playIndex + 1 in videoPaths.indices) {
            playAt(playIndex + 1)
        }
    }

    /** Large (landscape) layout back to the normal one. */
    override fun onZoomIn() {
        // The small layout is applied right away instead of waiting for onConfigurationChanged.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        playerControlsView.applyLayoutSize(false)
    }

    /** Normal layout to the large (landscape) one. */
    override fun onZoomOut() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        playerControlsView.applyLayoutSize(true)
    }

    // GestureCallback

    /** Single tap: shows or hides the controls. */
    override fun onSingleTap() {
        playerControlsView.setVisible(!playerControlsView.controlsShown, true)
    }

    /** Double tap: play or pause. */
    override fun onDoubleTap() {
        if (engine.isPlaying()) {
            engine.pause()
        } else {
            engine.play()
        }
    }

    override fun getVolumeState(): ProgressState {
        val max = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 0
        val current = audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0
        // Volume as a fraction from 0 to 1; e.g. 7 of 15 gives about 0.47. A missing service or a
        // zero maximum gives 0.
        return ProgressState(0f, 1f, if (max > 0) current * 1f / max else 0f)
    }

    /**
     * A window that follows the system brightness starts from the system setting (0 to 255).
     */
    override fun getLightState(): ProgressState {
        var brightness = ScreenBrightness.getBrightness(this)
        if (brightness < 0) {
            // Example: a setting of 128, which is also the default when it can't be read, gives
            // 128 / 255 ≈ 0.50.
            brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
        }
        return ProgressState(0f, 1f, brightness)
    }

    override fun setBrightness(value: Float) {
        ScreenBrightness.setBrightness(value, this)
    }

    override fun setVolume(value: Float) {
        // Without the audio service the volume does not change.
        val max = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: return
        // Rounded to the stream's steps; e.g. 0.5 of 15 is 7.5, which rounds to 8. Flags 0 show no
        // system volume panel.
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(value * max), 0)
    }
}
