/*
 * Mini player bar that mirrors and controls the shared MusicPlayer. The host screen calls
 * initPlayer, then drives Controller.resume and pause from its own lifecycle. The bar follows the
 * player through playbackListener only while it is visible and resumed; setVisibility registers or
 * drops the listener. A FinishAudioPlayerEvent from EventBus shows the bar and, when nothing is
 * playing, moves MusicPlayer to MusicQueue's current index. Tapping play starts MusicPlayService
 * if it is not already running.
 */
package net.veldedor.videodownloaderapp.file.browse.player.music

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import me.vd.lib.audio.player.event.FinishAudioPlayerEvent
import me.vd.lib.audio.player.service.music.MusicQueue
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.widget.MusicPlayView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MusicView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    FrameLayout(context, attrs, defStyle), View.OnClickListener {
    /**
     * All four controls share the onClick handler below, which tells them apart by view id.
     */
    init {
        inflate(context, R.layout.view_music_player, this)
        findViewById<MusicPlayView>(R.id.musicPlayView).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAudioPre).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAudioClose).setOnClickListener(this)
        findViewById<ImageView>(R.id.ivAudioNext).setOnClickListener(this)
    }

    /**
     * Lifecycle hooks of the host screen; set by initPlayer.
     */
    var controller: Controller? = null
        /**
         * Null until initPlayer, so a host's controller?. calls before then do nothing.
         */
        private set

    /**
     * Binds the bar to the host screen: it shows while the player plays, and again when the audio
     * player screen closes (FinishAudioPlayerEvent).
     */
    fun initPlayer(activity: Activity) {
        controller = Controller()
        // EventBus throws if the same subscriber registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        // The bar is only ever made visible here, never hidden, so otherwise it keeps its current
        // visibility.
        if (MusicPlayer.instance.isPlaying()) {
            visibility = VISIBLE
        }
        controller?.resume()
    }

    /**
     * The audio player screen closed: the bar takes over the queue from the track it was on.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioPlayerFinished(event: FinishAudioPlayerEvent?) {
        val player = MusicPlayer.instance
        if (player.getPlaylist().isEmpty()) return
        // While playing, the list and position are left alone; otherwise setPlaylist keeps the
        // same list, moves to MusicQueue.currentIndex (0 if out of range) and releases the loaded
        // track, so the next play loads that one.
        if (!player.isPlaying()) {
            player.setPlaylist(player.getPlaylist(), MusicQueue.currentIndex)
        }
        // This also registers playbackListener through the setVisibility override.
        visibility = VISIBLE
        controller?.resume()
    }

    inner class Controller {
        /**
         * Host resumed: listen again and show the current track and state.
         */
        fun resume() {
            // A hidden bar stays unsubscribed.
            if (visibility == GONE) return
            // Removed first so that repeated resumes keep one registration.
            unregisterListener()
            registerListener()
            findViewById<TextView>(R.id.tvAudioName).text = MusicPlayer.instance.getCurrentAudio()?.mediaName
            if (MusicPlayer.instance.isPlaying()) {
                // Reuses the listener's onPlay to set the pause icon and the title.
                playbackListener.onPlay()
            } else {
                findViewById<MusicPlayView>(R.id.musicPlayView).showPlayIcon()
            }
        }

        /**
         * Host paused: the bar stops following the player until resume.
         */
        fun pause() {
            unregisterListener()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.musicPlayView -> {
                if (MusicPlayer.instance.isPlaying()) {
                    MusicPlayer.instance.pause()
                } else {
                    val serviceClass = MusicPlayService::class.java
                    // Only start the service when it is not already running
                    val activityManager =
                        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    // Running services are matched to MusicPlayService by class name.
                    val runningServices = activityManager.getRunningServices(Int.MAX_VALUE)
                    var serviceRunning = false
                    for (serviceInfo in runningServices) {
                        if (serviceInfo.service.className == serviceClass.name) {
                            serviceRunning = true
                            break
                        }
                    }
                    if (!serviceRunning) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(Intent(context, serviceClass))
                        } else {
                            context.startService(Intent(context, serviceClass))
                        }
                        // addListener ignores a duplicate, so registering again here is harmless.
                        registerListener()
                        // loadCurrent reloads the current track from its start and then plays it,
                        // which sends onPlay to listeners.
                        MusicPlayer.instance.loadCurrent()
                    } else {
                        MusicPlayer.instance.play()
                    }
                }
            }
            R.id.ivAudioNext -> MusicPlayer.instance.next()
            R.id.ivAudioPre -> MusicPlayer.instance.previous()
            R.id.ivAudioClose -> {
                // Going GONE drops playbackListener through setVisibility; the service and the
                // loaded track stay in place.
                visibility = GONE
                if (MusicPlayer.instance.isPlaying()) {
                    MusicPlayer.instance.pause()
                }
            }
        }
    }

    /**
     * Every visibility change syncs the subscription: GONE unsubscribes, any other value
     * subscribes.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == GONE) {
            unregisterListener()
        } else {
            registerListener()
        }
    }

    private fun MusicView.registerListener() {
        MusicPlayer.instance.addListener(playbackListener)
    }

    /**
     * Both subscriptions end when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterListener()
        EventBus.getDefault().unregister(this)
    }

    private fun unregisterListener() {
        MusicPlayer.instance.removeListener(playbackListener)
    }

    private val playbackListener: MusicPlayer.PlayerListener =
        object : MusicPlayer.PlayerListener {
            override fun onTrackCompleted() {
                // The bar shows full progress and the play icon; if next() then starts another
                // track, onPlay switches the icon back.
                findViewById<MusicPlayView>(R.id.musicPlayView).setProgress(100)
                findViewById<MusicPlayView>(R.id.musicPlayView).showPlayIcon()
            }

            override fun onPlay() {
                findViewById<MusicPlayView>(R.id.musicPlayView).findViewById<ImageView>(R.id.ivPlayController)
                    .setImageResource(R.mipmap.icon_music_play_card_pause)
                findViewById<TextView>(R.id.tvAudioName).text = MusicPlayer.instance.getCurrentAudio()?.mediaName
            }

            override fun onClose() {
                findViewById<MusicPlayView>(R.id.musicPlayView).showPlayIcon()
            }

            override fun onPause() {
                findViewById<MusicPlayView>(R.id.musicPlayView).showPlayIcon()
            }

            override fun onProgress(progress: Long) {
                // progress is the 0 to 100 percentage computed by MusicPlayer's timer.
                findViewById<MusicPlayView>(R.id.musicPlayView).setProgress(progress.toInt())
            }

        }
}
