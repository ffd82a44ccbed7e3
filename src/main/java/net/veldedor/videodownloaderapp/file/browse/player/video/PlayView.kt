/*
 * Hosts a TextureView video with a controller overlay. It inflates the layout, creates a
 * MediaVideoPlayer, registers it as the texture listener, and wires up the seek bar, play, back
 * and orientation buttons. The player writes duration, state and video size back into fields here,
 * while an IntervalTimer ticking every second refreshes the time label and seek bar during play. A
 * DelayedTask hides the controller three seconds after the last touch or drag. The seek bar counts
 * whole seconds, so values are scaled between its max and the millisecond duration.
 */
package net.veldedor.videodownloaderapp.file.browse.player.video

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar

import java.io.File

import kotlinx.android.synthetic.main.view_video.view.*

import me.dt.util.ui.screen.ScreenUtils
import me.vd.lib.log.glog.GLog

import net.veldedor.videodownloaderapp.util.ActivityHelper
import net.shared.util.TimeUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.other.DelayedTask
import net.veldedor.videodownloaderapp.other.IntervalTimer

class PlayView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), View.OnClickListener {

    /**
     * In milliseconds, written by the player once it is prepared, and 0 until then.
     */
    internal var duration: Long = 0
    /**
     * The displayed time in milliseconds, one interval ahead of the player's position and never
     * past the duration.
     */
    private var currentPosition: Long
    private var videoPath: String? = null
    private var url: String? = null
    var videoWidth: Int = 0
        private set
    var videoHeight: Int = 0
        private set
    private val controllerTimeout = 3 * 1000L
    private val progressInterval = 1000L
    internal var state: VideoPlayState
    private val seekBarListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {

            // Only user drags cause a seek. Progress maps to time as progress / max * duration, so
            // with a max of 95 and a duration of 95400 ms, a progress of 19 seeks to 19080 ms. The
            // hide timer is cancelled so the controller stays visible until the drag ends.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    val seekTime =
                        progress * 1.0f / seekBar.max * duration
                    mVideoPlayer.seekTo( seekTime.toLong())
                    GLog.d("seekTime = $seekTime")
                    vgControllerTimeTask.cancel()
                    vgVideoController.visibility = View.VISIBLE
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                resetControllerTimeout()
            }
        }
    private val progressListener: IntervalTimer.TickListener =
        object : IntervalTimer.TickListener {
            // A position of 94800 ms plus the 1000 ms interval gives 95800, which is clamped to a
            // duration of 95400. Bar progress is position / duration * max, so 47700 / 95400 * 95
            // = 47.5, truncated to 47.
            override fun onTick(elapsed: Long?) {
                currentPosition = mVideoPlayer.getCurrentPosition() + progressInterval
                if (currentPosition > duration) {
                    currentPosition = duration
                }
                tvVideoCurTime.setText(TimeUtils.formatDuration(currentPosition))
                val progress =
                    mVideoPlayer.getCurrentPosition() * 1.0f / mVideoPlayer.getDuration()
                sbPlayProgress.setProgress((progress * sbPlayProgress.max).toInt())
            }
        }
    private val controllerListener: DelayedTask.Callback =
        object : DelayedTask.Callback {
            override fun onTimeout() {
                vgVideoController.visibility = View.GONE
            }
        }
    internal var progressTimer: IntervalTimer
    private lateinit var vgControllerTimeTask: DelayedTask
    lateinit var mVideoPlayer: VideoPlayer

    init {
        currentPosition = 0
        duration = currentPosition
        state = VideoPlayState.STATE_IDLE
        LayoutInflater.from(context).inflate(R.layout.view_video, this)
        setBackgroundColor(Color.BLACK)
        sbPlayProgress.setEnabled(false)
        progressTimer = IntervalTimer(progressInterval)
        vgControllerTimeTask = DelayedTask(controllerTimeout)
        // The player is created before it is registered as the texture listener.
        mVideoPlayer = MediaVideoPlayer(this)
        textureView.setSurfaceTextureListener(mVideoPlayer)
        sbPlayProgress.setOnSeekBarChangeListener(seekBarListener)
        ivPlayController.setOnClickListener(this)
        ivBack.setOnClickListener(this)
        ivVideoOrientation.setOnClickListener(this)
    }

    /**
     * The orientation button turns landscape into portrait, and any other requested orientation
     * becomes landscape. Back and orientation do nothing when no activity is found for the
     * context.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.ivBack -> ActivityHelper.getActivity(context)?.finish()
            R.id.ivPlayController -> {
                if (mVideoPlayer.isPlaying()) {
                    pause()
                } else {
                    play()
                }
            }
            R.id.ivVideoOrientation -> {
                val activity = ActivityHelper.getActivity(context) ?: return
                if (activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                } else {
                    activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            }
        }
    }


    /**
     * ACTION_DOWN is only observed here: the controls are shown and the hide timer restarted, then
     * the default result lets children still receive the touch.
     */
    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if(event?.action == MotionEvent.ACTION_DOWN){
            vgVideoController.visibility = View.VISIBLE
            resetControllerTimeout()
        }
        return super.onInterceptTouchEvent(event)
    }

    /**
     * Restarts the three-second hide only while the controls are visible. Cancelling first leaves
     * a single pending hide.
     */
    private fun resetControllerTimeout() {
        if (vgVideoController.visibility == View.VISIBLE) {
            vgControllerTimeTask.cancel()
            vgControllerTimeTask.schedule(controllerListener)
        }
    }

    /**
     * A non-blank local path wins, and otherwise the url field is returned.
     */
    fun getPlaySource(): String? {
        return if (videoPath.isNullOrBlank()) url else videoPath
    }

    /**
     * The source is read only when the surface first becomes available, so the path must be set
     * before then to be played. A blank path leaves the title unchanged.
     */
    fun setVideoPath(path: String?) {
        videoPath = path
        if (videoPath.isNullOrBlank()) {
            return
        }
        val videoFile = File(path)
        tvVideoName.setText(videoFile.name)
    }

    /**
     * Marks the view destroyed and stops the ticks; MediaVideoPlayer.release calls this after
     * freeing the player.
     */
    fun release() {
        this.state = VideoPlayState.STATE_DESTROY
        this.progressTimer.stop()
    }

    fun getTextureView(): TextureView? {
        return textureView
    }

    fun getVideoState(): VideoPlayState {
        return this.state
    }

    /**
     * pause and play keep the player, the progress timer, the state and the button icon in step.
     * play is also reached from onPrepared.
     */
    fun pause() {
        mVideoPlayer.pause()
        progressTimer.stop()
        state = VideoPlayState.STATE_PAUSED
        ivPlayController.setImageResource(R.mipmap.icon_video_play_start)
    }
    fun play(){
        mVideoPlayer.start()
        progressTimer.start(progressListener)
        state = VideoPlayState.STATE_PLAYING
        ivPlayController.setImageResource(R.mipmap.icon_video_play_pause)
    }

    /**
     * Fits the video inside the screen while keeping its ratio. For a 1920x1080 video on a
     * 1080x1920 screen, the screen ratio 0.5625 is below 1.778, so the height becomes 1080 / 1.778
     * = 607 and the width stays 1080. Zero sizes are ignored.
     */
    fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        if (videoWidth != 0 && videoHeight != 0) {
            this.videoWidth = videoWidth
            this.videoHeight = videoHeight
            var screenWidth = ScreenUtils.getScreenWidth(context)
            var screenHeight = ScreenUtils.getScreenHeight(context)
            val screenRatio = screenWidth * 1.0f / screenHeight
            val videoRatio = videoWidth * 1.0f / videoHeight
            if (screenRatio > videoRatio) {
                screenWidth = (screenHeight * videoRatio).toInt()
            } else {
                screenHeight = (screenWidth / videoRatio).toInt()
            }
            val params = textureView.layoutParams
            params.width = screenWidth
            params.height = screenHeight
            textureView.layoutParams = params
        }
    }

}
