/*
 * Robolectric tests for VideoPlayerActivity over three temp files whose durations are registered
 * with ShadowMediaPlayer. open() starts the activity on a chosen index, then hands the TextureView
 * a surface by calling its listener directly. Every check runs after idle(), which advances the
 * main looper's virtual clock. drag() sends a down, two moves and an end event to the touch layer
 * to drive the seek and lock tests. The last test drives MediaPlayerEngine alone, calling it after
 * release.
 */
package net.veldedor.videodownloaderapp.player.main

import android.content.Intent
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import net.veldedor.videodownloaderapp.player.R
import net.veldedor.videodownloaderapp.player.main.playback.MediaPlayerEngine
import net.veldedor.videodownloaderapp.player.main.playback.media.MediaFileInfo
import net.veldedor.videodownloaderapp.player.util.TimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VideoPlayerActivityTest {

    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Filled before each test in file order; the activity receives the whole array and a start
     * index into it.
     */
    private lateinit var paths: Array<String>

    @Before
    fun writeVideos() {
        // a.mp4 lasts 10 s, b.mp4 20 s, c.mp4 30 s
        paths = arrayOf("a.mp4", "b.mp4", "c.mp4").mapIndexed { i, name ->
            val file = folder.newFile(name)
            // The bytes are never decoded; ShadowMediaPlayer answers from the info registered for
            // the path.
            file.writeBytes(ByteArray(16))
            // Durations are (i + 1) * 10,000 ms, so 10, 20 and 30 s; a preparation delay of 0
            // makes prepare finish at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo((i + 1) * 10_000, 0))
            file.path
        }.toTypedArray()
    }

    private fun open(index: Int): VideoPlayerActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity::class.java)
            .putExtra(VideoPlayerActivity.EXTRA_VIDEO_PATHS, paths)
            .putExtra(VideoPlayerActivity.EXTRA_PLAY_INDEX, index)
        val controller: ActivityController<VideoPlayerActivity> =
            Robolectric.buildActivity(VideoPlayerActivity::class.java, intent).setup()
        val activity = controller.get()
        // the texture's surface comes from the window system on a device
        val textureView = activity.findViewById<TextureView>(R.id.textureVideo)
        // Without this call no surface ever arrives, since the listener is normally invoked by the
        // window system.
        textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        idle()
        return activity
    }

    /**
     * 600 ms of virtual time lets delayed work posted by the player and its controls run before
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    private fun text(activity: VideoPlayerActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Pauses with the play button; returns the position shown on the seek bar. */
    private fun pause(activity: VideoPlayerActivity): Int {
        activity.findViewById<View>(R.id.ivPlay).performClick()
        idle()
        return activity.findViewById<SeekBar>(R.id.seekBarProgress).progress
    }

    private fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float, endAction: Int = MotionEvent.ACTION_UP) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        // the first move (30 px) classifies the gesture, the second one acts
        val length = Math.hypot((toX - fromX).toDouble(), (toY - fromY).toDouble()).toFloat()
        // Places the first move 30 px along the drag line. For example, (10, h/2) to (10 + w/2,
        // h/2) gives (40, h/2). A zero-length drag divides by zero and yields NaN coordinates, so
        // start and end must differ.
        val firstX = fromX + (toX - fromX) * 30 / length
        val firstY = fromY + (toY - fromY) * 30 / length
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, firstX, firstY, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, toX, toY, 0))
        // endAction lets a gesture finish with ACTION_CANCEL instead of lifting the finger.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, endAction, toX, toY, 0))
        idle()
    }

    @Test
    fun startsAtTheGivenPathAndNextMovesToTheFollowingOne() {
        // Index 1 opens b.mp4, whose 20,000 ms shows as "00:20".
        val activity = open(1)
        assertEquals("b.mp4", text(activity, R.id.tvVideoName))
        assertEquals("00:20", text(activity, R.id.tvVideoTotalTime))

        activity.findViewById<View>(R.id.ivNext).performClick()
        idle()
        assertEquals("c.mp4", text(activity, R.id.tvVideoName))
        assertEquals("00:30", text(activity, R.id.tvVideoTotalTime))

        // Two presses from c.mp4 step back through b.mp4 to a.mp4, with no idle between them.
        activity.findViewById<View>(R.id.ivLast).performClick()
        activity.findViewById<View>(R.id.ivLast).performClick()
        idle()
        assertEquals("a.mp4", text(activity, R.id.tvVideoName))
    }

    @Test
    fun horizontalDragSeeksByTheDraggedShareOfTheDuration() {
        val activity = open(0)
        val touch = activity.findViewById<View>(R.id.vgPlayerTouch)
        val w = touch.width.toFloat()
        val h = touch.height.toFloat()
        assertTrue(w > 0 && h > 0)

        // a cancelled volume drag must not leave its gesture type for the next touch
        drag(touch, w * 3 / 4, h / 2, w * 3 / 4, h / 4, MotionEvent.ACTION_CANCEL)

        // half the width of a 10 s video: 5 s on from where it stood
        val start = pause(activity)
        // Dragging half the width across a 10 s video should seek 5,000 ms ahead of the paused
        // position.
        drag(touch, 10f, h / 2, 10f + w / 2, h / 2)
        // The preview text is built with the app's own formatter, so only the value matters, not
        // the format.
        assertEquals(TimeFormatter.formatDuration(start + 5_000L), text(activity, R.id.tvTouchCurrentProgress))
        // playing again shows the new position on the bar
        activity.findViewById<View>(R.id.ivPlay).performClick()
        // Read without idling, so the new position is already on the bar when the play click
        // returns.
        assertEquals(start + 5_000, activity.findViewById<SeekBar>(R.id.seekBarProgress).progress)
    }

    @Test
    fun lockHidesTheControlsAndIgnoresGesturesUntilUnlocked() {
        val activity = open(0)
        val touch = activity.findViewById<View>(R.id.vgPlayerTouch)
        val popLock = activity.findViewById<View>(R.id.ivPopLock)
        activity.findViewById<View>(R.id.ivLock).performClick()
        idle()
        // Locking hides the controls as INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.vgPlayerControls).visibility)

        drag(touch, 10f, touch.height / 2f, 10f + touch.width / 2f, touch.height / 2f)
        // An empty preview and a position under 5,000 ms show that the drag neither previewed nor
        // applied a seek.
        assertEquals("", text(activity, R.id.tvTouchCurrentProgress))
        assertTrue(activity.findViewById<SeekBar>(R.id.seekBarProgress).progress < 5_000)
        // a touch while locked brings the lock button back
        assertEquals(View.VISIBLE, popLock.visibility)

        popLock.performClick()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.vgPlayerControls).visibility)
        val start = pause(activity)
        drag(touch, 10f, touch.height / 2f, 10f + touch.width / 2f, touch.height / 2f)
        activity.findViewById<View>(R.id.ivPlay).performClick()
        // After unlocking, the same half-width drag seeks 5,000 ms again, as in the unlocked test.
        assertEquals(start + 5_000, activity.findViewById<SeekBar>(R.id.seekBarProgress).progress)
    }

    @Test
    fun releasedEngineNoLongerReachesItsPlayer() {
        // Built without an activity or surface listener; the surface is supplied directly below.
        val engine = MediaPlayerEngine(null)
        engine.setSource(MediaFileInfo(paths[0], "a.mp4"))
        engine.setSurface(Surface(SurfaceTexture(0)))
        idle()
        // 10,000 ms is the duration registered for a.mp4.
        assertEquals(10_000L, engine.getDuration())

        engine.release()
        // the control bar's 1 s updater may still ask after release
        assertFalse(engine.isPlaying())
        // After release, position and duration both report 0.
        assertEquals(0L, engine.getCurrentPosition())
        assertEquals(0L, engine.getDuration())
        // There is no assertion here: the test passes as long as play and seek after release do
        // not throw.
        engine.play()
        engine.seekTo(1_000, true)
    }
}
