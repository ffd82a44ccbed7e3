/*
 * Turns touches on a player view into taps and drags: a horizontal drag seeks, and a vertical drag
 * changes volume on the right half or brightness on the left half, with an overlay shown while the
 * drag lasts. The controller installs a touch listener on the view that depends on the lock state.
 * When unlocked, each event goes first to PlayerTouchListener and reaches the GestureDetector only
 * if that listener returns false, so single and double taps still come through GestureCallback.
 * PlayerTouchListener records the press point and picks a gesture kind on the first move that
 * qualifies. It then maps later movement to a fraction of the view size. The state for each kind
 * is cleared on every press, re-read on the first significant move, and released on up or cancel.
 */
package net.veldedor.videodownloaderapp.player.main.controller.touch

import android.graphics.Rect
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import kotlin.math.abs

import net.veldedor.videodownloaderapp.player.R
import net.veldedor.videodownloaderapp.player.main.controller.touch.type.PlayerTouchType
import net.veldedor.videodownloaderapp.player.main.controller.touch.callback.GestureCallback
import net.veldedor.videodownloaderapp.player.main.controls.callback.ControlsListener
import net.veldedor.videodownloaderapp.player.main.gesture.LockListener
import net.veldedor.videodownloaderapp.player.main.gesture.state.ProgressState
import net.veldedor.videodownloaderapp.player.main.gesture.state.TimeState
import net.veldedor.videodownloaderapp.player.main.playback.PlaybackEngine
import net.veldedor.videodownloaderapp.player.util.TimeFormatter

/**
 * Media player touch control and touch overlay.
 */
class PlayerTouchController(
    private val playback: PlaybackEngine?,
    private val controls: ControlsListener?,
    private val touchActions: GestureCallback,
    private val view: View
) : LockListener {

    // single and double tap detection
    private val gestureDetector = GestureDetector(touchActions.context, TapGestureListener())
    /**
     * Public so other code can feed events to it directly; the unlocked listener set in
     * onLockChanged calls it before the detector.
     */
    val touchListener = PlayerTouchListener()

    /**
     * Runs after gestureDetector and touchListener are initialised, because properties and init
     * blocks run in declaration order, so the unlocked listener below can use both.
     */
    init {
        onLockChanged(false)
    }

    /**
     * Replaces the whole view listener on each call. While locked, the lambda only asks controls
     * to unlock and returns false, so no seek, volume, brightness or tap handling happens until
     * the state changes.
     */
    override fun onLockChanged(locked: Boolean) {
        if (locked) {
            // while locked, any touch unlocks the controls
            view.setOnTouchListener { view, motionEvent -> controls?.setLocked(false); false }
        } else {
            // while unlocked, the touch listener handles seeking, volume and brightness gestures
            view.setOnTouchListener { view, motionEvent ->
                touchListener.onTouch(view, motionEvent) || gestureDetector.onTouchEvent(motionEvent)
            }
        }
    }


    /**
     * Single-tap confirmation waits until a double tap is ruled out, so a double tap never also
     * fires onSingleTap.
     */
    inner class TapGestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true marks the confirmed single tap as handled by the detector.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            touchActions.onSingleTap()
            return true
        }

        /**
         * Fires on the second tap of a pair; returning true reports it handled.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            touchActions.onDoubleTap()
            return true
        }
    }

    /**
     * Thresholds in pixels for classifying a drag: movement on the cross axis must stay below
     * lowBound while movement on the main axis must exceed upBound. With the defaults, a move of
     * x=25, y=5 qualifies as horizontal, while x=15, y=15 qualifies as neither.
     */
    data class PlayerMoveBound(
        val lowBound: Int = 20,
        var upBound: Int = 20
    )

    inner class PlayerTouchListener : View.OnTouchListener {
        /**
         * Press point from ACTION_DOWN; every move delta is measured from here, so deltas are
         * cumulative for the whole gesture.
         */
        private var startX = 0f
        private var startY = 0f

        /**
         * A scale of 1 makes a full-width drag correspond to the full duration.
         */
        private val progressScale = 1f
        /**
         * Multiplies the height fraction before applyFraction: dragging up 10% of the view height
         * passes 0.44.
         */
        private val volumeScale = 4.4f
        private val lightScale = 4.4f
        /**
         * Minimum fraction of the view size before volume or brightness reacts; the seek branch
         * checks the same value as a literal.
         */
        private val minDelta = 0.01f
        /**
         * Hit areas built lazily on the first press from the view size and then kept until reset
         * clears them.
         */
        private var fullRect: Rect? = null
        private var leftRect: Rect? = null
        private var rightRect: Rect? = null
        /**
         * NONE until a move qualifies. After that it stays fixed until ACTION_UP or ACTION_CANCEL,
         * so a drag cannot switch kinds midway.
         */
        private var touchType: PlayerTouchType = PlayerTouchType.NONE
        private val verticalBound = PlayerMoveBound()
        private val horizontalBound = PlayerMoveBound()

        /**
         * Starts as an empty TimeState and is replaced on the first significant seek move of a
         * gesture.
         */
        private var progressState = getTimeState()
        private var volumeState = ProgressState()
        private var lightState = ProgressState()

        /**
         * Forces the next press to rebuild all three rects, so a change in view size only takes
         * effect after this call.
         */
        fun reset() {
            fullRect = null
            leftRect = null
            rightRect = null
        }

        // Current volume state from the callback
        private fun getVolumeState(): ProgressState {
            return touchActions.getVolumeState()
        }

        private fun setVolume(volume: Float) {
            touchActions.setVolume(volume)
        }

        private fun setBrightness(brightness: Float) {
            touchActions.setBrightness(brightness)
        }


        /**
         * Returns a fresh TimeState built with default arguments.
         */
        private fun getTimeState(): TimeState {
            val progressState = TimeState()
            return progressState
        }

        /**
         * Switches only between VISIBLE and INVISIBLE; a wrapper that is GONE is left GONE.
         */
        private fun showTimeIndicator(display: Boolean) {
            if (display) {
                if (view.findViewById<ConstraintLayout>(R.id.llTimeIndicatorWrapper).visibility == View.INVISIBLE) {
                    view.findViewById<ConstraintLayout>(R.id.llTimeIndicatorWrapper).visibility =
                        View.VISIBLE
                }
            } else {
                if (view.findViewById<ConstraintLayout>(R.id.llTimeIndicatorWrapper).visibility == View.VISIBLE) {
                    view.findViewById<ConstraintLayout>(R.id.llTimeIndicatorWrapper).visibility =
                        View.INVISIBLE
                }
            }
        }

        /**
         * Same visibility rule as showTimeIndicator, for the shared volume and brightness overlay.
         */
        private fun showAdjustIndicator(display: Boolean) {
            if (display) {
                if (view.findViewById<LinearLayout>(R.id.llAdjustIndicatorWrapper).visibility == View.INVISIBLE) {
                    view.findViewById<LinearLayout>(R.id.llAdjustIndicatorWrapper).visibility =
                        View.VISIBLE
                }
            } else {
                if (view.findViewById<LinearLayout>(R.id.llAdjustIndicatorWrapper).visibility == View.VISIBLE) {
                    view.findViewById<LinearLayout>(R.id.llAdjustIndicatorWrapper).visibility =
                        View.INVISIBLE
                }
            }
        }

        /**
         * Returns false when the view has no size yet or the event is null, leaving the event to
         * the gesture detector.
         */
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            val width = v?.width ?: 0
            val height = v?.height ?: 0
            if (width == 0 || height == 0 || event == null) {
                return false
            }
            when(event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    // Example with width 1000 and height 600: leftRect is (0,100,500,500) and
                    // rightRect is (500,100,1000,500), so vertical drags only start in the middle
                    // four sixths of the height. Integer division is done first, so a height of
                    // 601 gives the same bands.
                    if (fullRect == null) {
                        fullRect = Rect(0, 0, width, height)
                    }
                    if (leftRect == null) {
                        leftRect = Rect(0, height / 6 * 1, width / 2, height / 6 * 5)
                    }
                    if (rightRect == null) {
                        rightRect = Rect(width / 2, height / 6 * 1, width, height / 6 * 5)
                    }
                    // Clearing hasRange makes the first significant move of the new gesture read
                    // fresh duration, position, volume or brightness.
                    progressState.hasRange = false
                    volumeState.hasRange = false
                    lightState.hasRange = false
                }

                MotionEvent.ACTION_MOVE -> {
                    val x = event.x - startX
                    val y = event.y - startY

                    // Checks run in order, and a later match would overwrite an earlier one. The
                    // seek and vertical conditions exclude each other, and Rect.contains excludes
                    // the right edge, so the column at width/2 belongs to rightRect only. The
                    // tested point is the current position, not the press point.
                    when (touchType) {
                        PlayerTouchType.NONE -> {
                            if (fullRect!!
                                    .contains(event.x.toInt(), event.y.toInt()) && abs(y) < verticalBound.lowBound && abs(
                                    x
                                ) > verticalBound.upBound
                            ) {
                                touchType = PlayerTouchType.TOUCH_PROGRESS
                                // Called once per gesture, at the moment the drag is classified as
                                // a seek.
                                touchActions.onSeekStart()
                            }
                            if (rightRect!!
                                    .contains(event.x.toInt(), event.y.toInt()) && abs(x) < horizontalBound.lowBound && abs(
                                    y
                                ) > horizontalBound.upBound
                            ) {
                                touchType = PlayerTouchType.TOUCH_VOLUME
                            }
                            if (leftRect!!
                                    .contains(event.x.toInt(), event.y.toInt()) && abs(x) < horizontalBound.lowBound && abs(
                                    y
                                ) > horizontalBound.upBound
                            ) {
                                touchType = PlayerTouchType.TOUCH_LIGHT
                            }
                            // Returns false while unclassified so the detector still sees the
                            // move; once classified, moves are consumed and the detector stops
                            // seeing them.
                            return touchType != PlayerTouchType.NONE
                        }

                        PlayerTouchType.TOUCH_PROGRESS -> {
                            // Fraction of the width dragged since the press. With width 1000 and x
                            // = 250, delta is 0.25. With maxTime 600000 and progressTime 60000,
                            // lastSeekMs becomes 60000 + 150000 = 210000 before clamping.
                            val delta = x / width
                            if (abs(delta) > 0.01) {
                                if (!progressState.hasRange) {
                                    // Reads duration and position into a new TimeState only while
                                    // hasRange is false, which is always the case after a press.
                                    progressState = TimeState(
                                        getPlaybackDuration(playback),
                                        getPlaybackPosition(playback)
                                    )
                                }
                                progressState.let {
                                    val deltaBlock = delta * progressScale
                                    // new position and bar pixel, each kept within its range
                                    it.lastSeekMs = TimeFormatter.clampLong(
                                        (it.progressTime + it.maxTime * deltaBlock).toLong(),
                                        it.maxTime,
                                        it.minTime
                                    )
                                    it.lastPixels = TimeFormatter.clampLong(
                                        (it.progressPixels + deltaBlock * it.maxPixels).toLong(),
                                        it.maxPixels.toLong(),
                                        it.minPixels.toLong()
                                    ).toInt()
                                }
                                // The callback receives the clamped target time on every move past
                                // the threshold, not only on release.
                                touchActions.onSeek(progressState.lastSeekMs)
                                showTimeIndicator(true)
                                view.findViewById<TextView>(R.id.tvTouchCurrentProgress)
                                    .text = TimeFormatter.formatDuration(progressState.lastSeekMs)
                                // The total label reads the live duration again on every move, not
                                // the value stored at the start.
                                view.findViewById<TextView>(R.id.tvTouchTotalProgress)
                                    .text = TimeFormatter.formatDuration(getPlaybackDuration(playback))
                                view.findViewById<ProgressBar>(R.id.pbTouchProgress)
                                    .progress = progressState.lastPixels
                                view.findViewById<ProgressBar>(R.id.pbTouchProgress).max =
                                    progressState.maxPixels
                            }
                            return true
                        }

                        PlayerTouchType.TOUCH_VOLUME -> {
                            // Negated because screen y grows downward, so dragging up gives a
                            // positive delta. With height 600, a drag up of 60 px gives 0.1, and
                            // 0.44 after scaling.
                            var delta = -y / height
                            if (abs(delta) > minDelta) {
                                if (!volumeState.hasRange) {
                                    volumeState = getVolumeState()
                                }

                                volumeState.applyFraction(delta * volumeScale)
                                setVolume(volumeState.fraction)
                                showAdjustIndicator(true)
                                // A fraction at or below zero switches the icon to its muted form.
                                if (volumeState.fraction <= 0) {
                                    view.findViewById<ImageView>(R.id.adjustIcon)
                                        .setImageResource(R.drawable.icon_video_player_audio_off)
                                } else {
                                    view.findViewById<ImageView>(R.id.adjustIcon)
                                        .setImageResource(R.drawable.icon_video_player_audio_on)
                                }

                                // The shared adjust bar is driven by the state's pixel values
                                // rather than by the fraction.
                                view.findViewById<ProgressBar>(R.id.adjustProgressBar).progress = volumeState.pixels
                                view.findViewById<ProgressBar>(R.id.adjustProgressBar).max = volumeState.maxPixels
                            }
                            return true
                        }
                        PlayerTouchType.TOUCH_LIGHT -> {
                            var delta = -y / height
                            if (abs(delta) > minDelta) {
                                if (!lightState.hasRange) {
                                    // Brightness state comes from the callback, read the same way
                                    // as volume.
                                    lightState = touchActions.getLightState()
                                }
                                lightState.apply {
                                    applyFraction(delta * lightScale)
                                }
                                setBrightness(lightState.fraction)
                                showAdjustIndicator(true)
                                if (lightState.fraction<= 0) {
                                    view.findViewById<ImageView>(R.id.adjustIcon)
                                        .setImageResource(R.drawable.icon_video_player_light_off)
                                } else {
                                    view.findViewById<ImageView>(R.id.adjustIcon)
                                        .setImageResource(R.drawable.icon_video_player_light_on)
                                }

                                view.findViewById<ProgressBar>(R.id.adjustProgressBar).progress = lightState.pixels
                                view.findViewById<ProgressBar>(R.id.adjustProgressBar).max = lightState.maxPixels
                            }
                            return true
                        }
                    }

                }

                // Hides the overlay that matches the active gesture. Only a seek gets onSeekEnd,
                // and touchType resets for the next press.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    when (touchType) {
                        PlayerTouchType.TOUCH_VOLUME ,PlayerTouchType.TOUCH_LIGHT-> {
                            showAdjustIndicator(false)
                        }
                        PlayerTouchType.TOUCH_PROGRESS -> {
                            showTimeIndicator(false)
                            touchActions.onSeekEnd()
                        }
                        else -> {
                        }
                    }
                    touchType = PlayerTouchType.NONE
                }
                else -> {
                }
            }
            // Reached for down, up, cancel and other actions, so the gesture detector still
            // receives them and can recognise taps.
            return false
        }

        /**
         * A null playback yields 0, which the seek branch then uses as the duration.
         */
        private fun getPlaybackDuration(playback: PlaybackEngine?): Long {
            return playback?.getDuration() ?: 0L
        }
        private fun getPlaybackPosition(playback: PlaybackEngine?): Long {
            return playback?.getCurrentPosition() ?: 0
        }

    }
}
