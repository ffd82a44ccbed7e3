package me.vd.lib.audio.player.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.audio.player.AudioPlayerFacade
import me.vd.lib.audio.player.R
import me.vd.lib.audio.player.event.FinishAudioPlayerEvent
import me.vd.lib.audio.player.service.music.MusicQueue
import org.greenrobot.eventbus.EventBus

/**
 * Plays the queued MusicQueue from the index it is started with: play/pause, previous/next and a
 * seek bar. Closing the screen pauses playback and posts FinishAudioPlayerEvent.
 */
class AudioActivity : AppCompatActivity() {

    companion object {
        private const val REFRESH_INTERVAL_MS = 500L

        /**
         * The queue must already hold startIndex.
         */
        fun start(context: Context, startIndex: Int) {
            val intent = Intent(context, AudioActivity::class.java)
            intent.action = AudioPlayerFacade.ACTION_INDEX
            intent.putExtra(AudioPlayerFacade.KEY_INDEX, startIndex)
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    private var seeking = false
    private val refreshTask = object : Runnable {
        override fun run() {
            refreshViews()
            handler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.lib_audio_activity_audio)
        findViewById<ImageView>(R.id.ivAudioPlayerPlay).setOnClickListener {
            if (MusicQueue.isPlaying()) MusicQueue.pause() else MusicQueue.resume()
            refreshViews()
        }
        findViewById<ImageView>(R.id.ivAudioPlayerPrevious).setOnClickListener {
            MusicQueue.previous()
            refreshViews()
        }
        findViewById<ImageView>(R.id.ivAudioPlayerNext).setOnClickListener {
            MusicQueue.next()
            refreshViews()
        }
        findViewById<ImageView>(R.id.ivAudioPlayerClose).setOnClickListener { finish() }
        findViewById<SeekBar>(R.id.sbAudioPlayerProgress).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    findViewById<TextView>(R.id.tvAudioPlayerCurrent).text = formatTime(progress.toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                MusicQueue.seekTo(seekBar.progress.toLong())
                refreshViews()
            }
        })
        // Only a fresh start plays; a recreated screen keeps what is playing.
        if (savedInstanceState == null) {
            MusicQueue.playAt(intent.getIntExtra(AudioPlayerFacade.KEY_INDEX, 0))
        }
        refreshViews()
    }

    override fun onResume() {
        super.onResume()
        handler.post(refreshTask)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(refreshTask)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            MusicQueue.pause()
            EventBus.getDefault().post(FinishAudioPlayerEvent())
        }
    }

    private fun refreshViews() {
        val item = MusicQueue.getCurrent()
        findViewById<TextView>(R.id.tvAudioPlayerTitle).text = item?.title ?: ""
        findViewById<TextView>(R.id.tvAudioPlayerArtist).text = item?.artist ?: ""
        findViewById<ImageView>(R.id.ivAudioPlayerPlay).setImageResource(
            if (MusicQueue.isPlaying()) R.mipmap.icon_music_play_card_pause else R.mipmap.icon_music_play_card_play
        )
        val duration = MusicQueue.getDuration()
        findViewById<TextView>(R.id.tvAudioPlayerTotal).text = formatTime(duration)
        if (!seeking) {
            val seekBar = findViewById<SeekBar>(R.id.sbAudioPlayerProgress)
            seekBar.max = duration.toInt()
            seekBar.progress = MusicQueue.getPosition().toInt()
            findViewById<TextView>(R.id.tvAudioPlayerCurrent).text = formatTime(MusicQueue.getPosition())
        }
    }

    /** mm:ss, or h:mm:ss from one hour. */
    private fun formatTime(millis: Long): String {
        val seconds = if (millis > 0) millis / 1000 else 0
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, s) else String.format("%02d:%02d", m, s)
    }
}
