/*
 * Holds a video screen plus the entry points other screens use to open videos. start and startAt
 * both log a "view_video" analytics event and launch VideoPlayerActivity, not this class, with a
 * path array and an index. When this activity itself runs, it requests music-stream audio focus
 * and sets the "videoPath" extra on the view only if focus is granted. It pauses on focus loss or
 * onPause, keeps the screen on only while resumed, and in onDestroy releases the player and gives
 * up focus.
 */
package net.veldedor.videodownloaderapp.file.browse

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.os.Bundle
import android.view.WindowManager

import kotlinx.android.synthetic.main.activity_video.*

import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.analytics.firebase.AnalyticsHelper
import net.veldedor.videodownloaderapp.player.main.VideoPlayerActivity

class VideoPlayActivity : BaseActivity() {

    private var videoPath: String? = null
    private var audioManager: AudioManager? = null

    companion object {
        fun start(context: Context, path: String) {
            // Wraps the single path in a one-element array and plays index 0.
            startAt(context, arrayOf(path), 0)
        }

        /**
         * playIndex is passed on as given, with no bounds check against paths here.
         */
        fun startAt(context: Context, paths: Array<String>, playIndex: Int) {
            AnalyticsHelper.logEvent("view_video", Bundle())
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra(VideoPlayerActivity.EXTRA_VIDEO_PATHS, paths)
            intent.putExtra(VideoPlayerActivity.EXTRA_PLAY_INDEX, playIndex)
            context.startActivity(intent)
        }
    }

    /**
     * Only a permanent AUDIOFOCUS_LOSS pauses playback; transient losses and regained focus change
     * nothing.
     */
    private val audioFocusListener = object : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS -> {
                    videoView.pause()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        videoPath = intent.getStringExtra("videoPath")
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val result = audioManager?.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
            ?: return
        // A refused focus request leaves the video view with no path set.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            videoView.setVideoPath(videoPath)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        videoView.release()
        videoView.mVideoPlayer.destroy()
        audioManager?.abandonAudioFocus(audioFocusListener)
    }

    override fun onResume() {
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the current video dimensions to the view after a rotation or resize.
        videoView?.setVideoSize(videoView.videoWidth, videoView.videoHeight)
    }
}
