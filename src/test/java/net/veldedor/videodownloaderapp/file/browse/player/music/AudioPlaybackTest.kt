/*
 * Drives the audio player from a tapped row through to closing it, using Robolectric's media
 * player. Before each test, three short files are written, registered with ShadowMediaPlayer and
 * wrapped as AudioModel rows. tapRow then resets the shared queue, queues all three and opens
 * AudioActivity at one index. The queue and MusicPlayer.instance are process-wide, so every test
 * goes through tapRow, which stops and re-queues first.
 */
package net.veldedor.videodownloaderapp.file.browse.player.music

import android.app.Activity
import android.view.View
import android.widget.TextView
import me.vd.lib.audio.player.AudioPlayerFacade
import me.vd.lib.audio.player.R
import me.vd.lib.audio.player.event.FinishAudioPlayerEvent
import me.vd.lib.audio.player.service.music.MusicQueue
import me.vd.lib.audio.player.ui.AudioActivity
import net.veldedor.videodownloaderapp.model.file.AudioModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AudioPlaybackTest {

    @get:Rule
    val folder = TemporaryFolder()
    private lateinit var songs: List<AudioModel>

    /**
     * Counts FinishAudioPlayerEvent posts while it is registered on the default EventBus.
     */
    class FinishRecorder {
        var count = 0

        @Subscribe
        fun onFinish(event: FinishAudioPlayerEvent) {
            count++
        }
    }

    @Before
    fun writeSongs() {
        songs = listOf("one", "two", "three").mapIndexed { i, name ->
            val file = folder.newFile("$name.mp3")
            file.writeBytes(ByteArray(16))
            // ShadowMediaPlayer needs media info for each data source it plays: here a 60-second
            // duration and no preparation delay, matching audioPlayTime below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
            AudioModel().apply {
                mediaId = "$i"
                mediaName = name
                mediaAlbum = "album"
                mediaLocalPath = file.path
                audioPlayTime = 60_000
            }
        }
    }

    /** What a tap on an audio row does: stop, queue every audio, open the player at the row. */
    private fun tapRow(index: Int): ActivityController<AudioActivity> {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Stopping first empties the previous tap's queue, so the three plays below leave exactly
        // three entries.
        MusicPlayHelper.stop()
        songs.forEach { MusicPlayHelper.play(it) }
        // Queuing alone must not start playback; it starts once the activity opens.
        assertFalse(MusicQueue.isPlaying())
        AudioPlayerFacade.startAudioPlayerLibraryIndexAfterDataReady(host, index)
        val intent = shadowOf(host).nextStartedActivity
        return Robolectric.buildActivity(AudioActivity::class.java, intent).setup()
    }

    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.tvAudioPlayerTitle).text.toString()

    @Test
    fun audioScreenPlaysTheQueueFromTheTappedRowAndTellsWhenItCloses() {
        val recorder = FinishRecorder()
        // It is unregistered in finally so the recorder does not stay on the shared bus for later
        // tests.
        EventBus.getDefault().register(recorder)
        try {
            val controller = tapRow(1)
            val activity = controller.get()
            assertEquals("two", title(activity))
            assertEquals(3, MusicQueue.size())
            assertTrue(MusicQueue.isPlaying())

            // Starting from row 1 ("two"), next moves to "three"; the play button then toggles
            // between pause and resume.
            activity.findViewById<View>(R.id.ivAudioPlayerNext).performClick()
            assertEquals("three", title(activity))
            activity.findViewById<View>(R.id.ivAudioPlayerPlay).performClick()
            assertFalse(MusicQueue.isPlaying())
            activity.findViewById<View>(R.id.ivAudioPlayerPlay).performClick()
            assertTrue(MusicQueue.isPlaying())

            activity.findViewById<View>(R.id.ivAudioPlayerClose).performClick()
            assertTrue(activity.isFinishing)
            // The finish event is counted only after the activity's full teardown, and exactly
            // once.
            controller.pause().stop().destroy()
            assertEquals(1, recorder.count)
            assertFalse(MusicQueue.isPlaying())
        } finally {
            EventBus.getDefault().unregister(recorder)
        }
    }

    @Test
    fun miniPlayerWalksTheQueuedListBothWays() {
        tapRow(0)
        val player = MusicPlayer.instance
        assertEquals(3, player.getPlaylist().size)
        player.next()
        assertEquals("two", player.getCurrentAudio()?.mediaName)
        assertTrue(player.isPlaying())
        // Starting at "one", next gives "two"; the two steps back give "one" and then wrap to the
        // last entry, "three".
        player.previous()
        player.previous()
        assertEquals("three", player.getCurrentAudio()?.mediaName)

        // a new tap replaces the list instead of adding to it
        tapRow(2)
        assertEquals(3, player.getPlaylist().size)
        assertFalse(player.isPlaying())
    }
}
