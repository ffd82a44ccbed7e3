/*
 * Drives an on-screen player control bar and its separate title view. It wires click and seek
 * handlers on child views, mirrors the PlaybackEngine position into a seek bar and time labels,
 * and fades both views in and out. Play, lock and zoom buttons hold their state by swapping their
 * icon and click listener on each change. A single main-looper Handler carries two jobs, a
 * self-repeating progress refresh and a delayed auto-hide, and each start removes any pending copy
 * first. controlsShown is the only visibility flag, and setVisible ignores calls that do not
 * change it.
 */
package net.veldedor.videodownloaderapp.player.main.controller.controls

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import net.veldedor.videodownloaderapp.player.R
import net.veldedor.videodownloaderapp.player.main.controls.callback.ControlsListener
import net.veldedor.videodownloaderapp.player.main.controller.controls.listener.PlayerControlsListener
import net.veldedor.videodownloaderapp.player.main.gesture.LockListener
import net.veldedor.videodownloaderapp.player.main.playback.PlaybackEngine
import net.veldedor.videodownloaderapp.player.util.TimeFormatter

class PlayerControlsView(
    private val player: PlaybackEngine?,
    private val lockListener: ControlsListener?,
    private val controlsListener: PlayerControlsListener?,
    private val viewImpl: View,
    val viewImplTitle: View
) : LockListener {

    /**
     * Bound to the main looper so both scheduled runnables run on the UI thread, where touching
     * these views is allowed.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Starts false, so the updateLockIcon(false) call in init passes the change check in
     * setVisible and shows the controls.
     */
    var controlsShown: Boolean = false
    private val updateIntervalMs = 1000L
    private val hideDelayMs = 3000L
    private val fadeInDurationMs = 200L
    private val fadeOutDurationMs = 400L

    /**
     * Refreshes the bar, then reposts itself every updateIntervalMs until
     * setProgressUpdating(false) removes it.
     */
    private val progressUpdater = object : Runnable {
        override fun run() {
            updateProgress()
            handler.postDelayed(this, updateIntervalMs)
        }
    }

    /**
     * Hides with animation; setAutoHide schedules it hideDelayMs (3000 ms) after its latest call.
     */
    private val hideTask = Runnable { setVisible(false, true) }

    private val seekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onStartTrackingTouch(seekBar: SeekBar) {
            controlsListener?.onSeekStart()
        }
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Only user drags update the label and seek the player; the setProgress call in
            // updateProgress reports fromUser false, so refreshes never loop back into onSeek.
            if (fromUser) {
                viewImpl.findViewById<TextView>(R.id.tvVideoCurTime).text = TimeFormatter.formatDuration(progress.toLong())
                controlsListener?.onSeek(progress.toLong())
            }
        }
        override fun onStopTrackingTouch(seekBar: SeekBar) {
            controlsListener?.onSeekEnd()
        }
    }

    init {
        // Tapping the surface shows the controls; while they are already shown the call returns
        // early and does not restart the hide timer.
        viewImpl.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                setVisible(true, true)
            }
        })


        viewImpl.findViewById<SeekBar>(R.id.seekBarProgress).setOnSeekBarChangeListener(seekListener)

        viewImpl.findViewById<ImageView>(R.id.ivLast).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                controlsListener?.onPrevious()
            }
        })

        viewImpl.findViewById<ImageView>(R.id.ivNext).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                controlsListener?.onNext()
            }
        })

        // updateLockIcon(false) makes the controls visible and starts the auto-hide timer,
        // updatePlayButton installs the play handler and refreshes progress, and applyLayoutSize
        // sets the normal-size layout.
        updateLockIcon(false)
        updatePlayButton(false)
        applyLayoutSize(false)
    }

    /**
     * Both fall back to 0 when no engine was given.
     */
    private fun getDuration(): Long = player?.getDuration() ?: 0L
    private fun getPosition(): Long = player?.getCurrentPosition() ?: 0L

    override fun onLockChanged(isLocked: Boolean) {
        updateLockIcon(isLocked)
    }


    /**
     * Does nothing without a player; position and duration are narrowed from Long to Int for the
     * SeekBar.
     */
    fun updateProgress() {
        player?.let {
            viewImpl.findViewById<SeekBar>(R.id.seekBarProgress).setProgress(getPosition().toInt())
            viewImpl.findViewById<SeekBar>(R.id.seekBarProgress).max  = getDuration().toInt()
            viewImpl.findViewById<TextView>(R.id.tvVideoCurTime).text = TimeFormatter.formatDuration(getPosition())
            viewImpl.findViewById<TextView>(R.id.tvVideoTotalTime).text = TimeFormatter.formatDuration(getDuration())
        }
    }

    /**
     * Each call swaps the icon and installs a listener that flips the button to the opposite state
     * before calling pause or play on the engine.
     */
    fun updatePlayButton(isPlaying: Boolean) {
        updateProgress()
        if (isPlaying) {
            viewImpl.findViewById<ImageButton>(R.id.ivPlay).setImageResource(R.drawable.icon_video_player_pause)
            viewImpl.findViewById<ImageButton>(R.id.ivPlay).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    updatePlayButton(false)
                    player?.pause()
                }
            })
        } else {
            viewImpl.findViewById<ImageButton>(R.id.ivPlay).setImageResource(R.drawable.icon_video_player_play)
            viewImpl.findViewById<ImageButton>(R.id.ivPlay).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    updatePlayButton(true)
                    player?.play()
                }
            })
        }
    }

    fun updateLockIcon(isLocked: Boolean) {
        // Locking hides the controls and unlocking shows them, both animated.
        setVisible(!isLocked, true)
        if (isLocked) {
            viewImpl.findViewById<ImageView>(R.id.ivLock).setImageResource(R.drawable.icon_video_player_lock)
            viewImpl.findViewById<ImageView>(R.id.ivLock).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    lockListener?.setLocked(false)
                }
            })
        } else {
            viewImpl.findViewById<ImageView>(R.id.ivLock).setImageResource(R.drawable.icon_video_player_unlock)
            viewImpl.findViewById<ImageView>(R.id.ivLock).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    lockListener?.show()
                }
            })
        }
    }

    /**
     * Sets the title width and the play button's side margins from the large or normal dimensions;
     * both views' parents must supply LinearLayout.LayoutParams or the casts throw.
     */
    fun applyLayoutSize(isLargeSize: Boolean) {
        (viewImplTitle.findViewById<TextView>(R.id.tvVideoName).layoutParams as LinearLayout.LayoutParams).width = viewImpl.context.resources.getDimension(
            if (isLargeSize) R.dimen.libPlayerPlayFileNameWidthLarge else R.dimen.libPlayerPlayFileNameWidth
        ).toInt()
        (viewImpl.findViewById<ImageButton>(R.id.ivPlay).layoutParams as LinearLayout.LayoutParams).setMargins(
            viewImpl.context.resources.getDimension(if (isLargeSize) R.dimen.libPlayerPlayButtonMarinSidesLarge else R.dimen.libPlayerPlayButtonMarinSides).toInt(),
            0,
            viewImpl.context.resources.getDimension(if (isLargeSize) R.dimen.libPlayerPlayButtonMarinSidesLarge else R.dimen.libPlayerPlayButtonMarinSides).toInt(),
            0
        )

        updateDirectionButton(isLargeSize)
    }

    private fun updateDirectionButton(isLargeSize: Boolean) {
        // Large size offers zoom in and normal size zoom out, each forwarded to controlsListener.
        if (isLargeSize) {
            viewImpl.findViewById<ImageView>(R.id.ivDirection).setImageResource(R.drawable.icon_video_player_zoom_in)
            viewImpl.findViewById<ImageView>(R.id.ivDirection).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    controlsListener?.onZoomIn()
                }
            })
        } else {
            viewImpl.findViewById<ImageView>(R.id.ivDirection).setImageResource(R.drawable.icon_video_player_zoom_out)
            viewImpl.findViewById<ImageView>(R.id.ivDirection).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    controlsListener?.onZoomOut()
                }
            })
        }
    }

    fun setProgressUpdating(updating: Boolean) {
        if (updating) {
            // Removing first keeps a single update chain; posting without it would start a second
            // loop and double the refresh rate.
            handler.removeCallbacks(progressUpdater)
            handler.post(progressUpdater)
        } else {
            handler.removeCallbacks(progressUpdater)
        }
    }

    fun setAutoHide(enable: Boolean) {
        if (enable) {
            // Removing first restarts the countdown, so the hide happens hideDelayMs after the
            // most recent call.
            handler.removeCallbacks(hideTask)
            handler.postDelayed(hideTask, hideDelayMs)
        } else {
            handler.removeCallbacks(hideTask)
        }
    }

    fun setVisible(visible: Boolean, animate: Boolean) {
        if (controlsShown == visible) return
        controlsShown = visible
        if (visible) {
            // Showing without animation cancels auto-hide, leaving the controls up until hidden by
            // another call; hiding always cancels a pending hide.
            setAutoHide(animate)
        } else {
            setAutoHide(false)
        }
        animateViews(visible, viewImpl, viewImplTitle)
    }

    // Applies the final visibility once the fade animation has finished.
    private class VisibilityRunnable(private val view: View, private val visible: Boolean) : Runnable {
        override fun run() {
            view.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }

    /**
     * Fades each view's alpha (200 ms in, 400 ms out) and sets VISIBLE or INVISIBLE only in the
     * end action, so hidden views keep their layout space.
     */
    private fun animateViews(visible: Boolean, vararg views: View) {
        for (v in views) {
            v.animate()
                .alpha(if (visible) 1f else 0f)
                .setDuration(if (visible) fadeInDurationMs else fadeOutDurationMs)
                .withEndAction(VisibilityRunnable(v, visible))
        }
    }
}
