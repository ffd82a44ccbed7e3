/*
 * Keeps the shared MusicPlayer in the foreground with a custom notification that mirrors and
 * controls it. Each start requests audio focus, registers a receiver for four button actions,
 * posts the notification and subscribes to player events. Notification button taps arrive as
 * package-scoped broadcasts at musicReceiver, which forwards them to the player. Play, pause and
 * completion events rebuild the notification so its title and play/pause icon follow the player.
 * The player's close event stops the service, and onDestroy undoes every registration and abandons
 * focus.
 */
package net.veldedor.videodownloaderapp.file.browse.player.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews
import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.R

class MusicPlayService : Service() {
    /**
     * The same id names the channel created on API 26+ and is passed to the Notification.Builder,
     * so the two must match.
     */
    private val channelId = "net.veldedor.videodownloader.music_service"
    private val channelName = "music_service"
    /**
     * Assigned on each start; before that it is null, so the ?. calls in onPlay and onDestroy do
     * nothing.
     */
    var audioManager: AudioManager? = null
    private var remoteViews: RemoteViews? = null
    private val player = MusicPlayer.instance
    /**
     * One shared object, so requestAudioFocus and abandonAudioFocus receive the same listener
     * instance.
     */
    private val focusListener: AudioManager.OnAudioFocusChangeListener = AudioFocusListener

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager?.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
        val filter = IntentFilter()
        filter.addAction("ACTION_PRE")
        filter.addAction("ACTION_PLAY")
        filter.addAction("ACTION_CLOSE")
        filter.addAction("ACTION_NEXT")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only this app's own broadcasts (the notification's PendingIntents) reach it.
            registerReceiver(musicReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(musicReceiver, filter)
        }
        // showNotification calls startForeground, which a service launched with
        // startForegroundService must do shortly after it starts.
        showNotification()
        // addListener skips a listener that is already registered, so repeated starts keep one
        // subscription.
        player.addListener(playerListener)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Builds a fresh RemoteViews on every call, so the current state is set from scratch each
     * time, then reposts under the same id.
     */
    private fun showNotification() {
        val notificationManager: NotificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        remoteViews = RemoteViews(
            packageName,
            R.layout.notification_music
        )
        bindButtonActions()
        updatePlaybackViews()
        val intent = Intent(this, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier content intent; a
        // mutability flag is required on recent Android versions.
        var pendingIntent =
            PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        val notification: Notification
        // On API 26+ a notification needs a channel; creating a channel whose id already exists
        // does not add a second one, so repeating this on each update is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            notification = Notification.Builder(this, channelId)
                .setCustomContentView(remoteViews)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .build()
            val notificationChannel =
                NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
                )
            notificationChannel.enableLights(false)
            notificationChannel.enableVibration(false)
            notificationManager.createNotificationChannel(notificationChannel)
        } else {
            // Before API 26 the legacy fields are set directly; FLAG_ONGOING_EVENT keeps the
            // notification from being swiped away.
            notification = Notification.Builder(this).build()
            notification.contentView = remoteViews
            notification.flags = Notification.FLAG_ONGOING_EVENT
            notification.icon = R.mipmap.ic_launcher
            notification.priority = -1
            notification.vibrate = null
            notification.defaults = Notification.FLAG_ONLY_ALERT_ONCE
            notification.contentIntent = pendingIntent
        }
        // A fixed id, so each later call updates the same notification instead of adding another.
        startForeground(2624, notification)
    }

    private fun bindButtonActions() {
        // All four broadcasts share request code 0 but carry different actions, so the system
        // keeps them as four distinct PendingIntents; setPackage limits delivery to this app.
        var previousIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent("ACTION_PRE").setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        var playIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent("ACTION_PLAY").setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        var nextIntent =
            PendingIntent.getBroadcast(
                this,
                0,
                Intent("ACTION_NEXT").setPackage(packageName),
                PendingIntent.FLAG_IMMUTABLE
            )
        var closeIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent("ACTION_CLOSE").setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE
        )
        remoteViews?.setOnClickPendingIntent(
            R.id.ivAudioPlay,
            playIntent
        )
        remoteViews?.setOnClickPendingIntent(
            R.id.ivAudioNext,
            nextIntent
        )
        remoteViews?.setOnClickPendingIntent(
            R.id.ivAudioPre,
            previousIntent
        )
        remoteViews?.setOnClickPendingIntent(
            R.id.ivAudioClose,
            closeIntent
        )
    }

    /**
     * With no current audio the views keep their layout defaults.
     */
    private fun updatePlaybackViews() {
        player.getCurrentAudio()?.run {
            remoteViews?.setTextViewText(
                R.id.tvAudioName,
                mediaName
            )
            // While playing, the button shows the pause icon, because a tap pauses.
            if (player.isPlaying()) remoteViews?.setImageViewResource(
                R.id.ivAudioPlay,
                R.mipmap.icon_music_play_card_pause
            )
            else remoteViews?.setImageViewResource(
                R.id.ivAudioPlay,
                R.mipmap.icon_music_play_card_play
            )
        }

    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    /**
     * Undoes what onStartCommand set up: the receiver, the foreground notification, the player
     * subscription and audio focus.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(musicReceiver)
        stopForeground(true)
        player.removeListener(playerListener)
        audioManager?.abandonAudioFocus(focusListener)
    }

    private val musicReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent?.action?.run {
                // ACTION_PLAY toggles play and pause; the other three map directly to player
                // calls.
                when (this) {
                    "ACTION_PLAY" -> player.run {
                        if (isPlaying()) {
                            pause()
                        } else {
                            play()
                        }
                    }
                    "ACTION_PRE" -> player.previous()
                    "ACTION_NEXT" -> player.next()
                    "ACTION_CLOSE" -> player.close()
                }
            }

        }
    }

    /**
     * The notification shows no progress, so onProgress is left empty.
     */
    private val playerListener: MusicPlayer.PlayerListener =
        object : MusicPlayer.PlayerListener {
            override fun onTrackCompleted() = showNotification()
            override fun onClose() = stopSelf()
            override fun onProgress(progress: Long) {
            }

            override fun onPlay() {
                showNotification()
                // Focus is requested again because an earlier focus loss may have paused playback.
                audioManager?.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }

            override fun onPause() = showNotification()
        }

    companion object

    /**
     * Only a permanent focus loss pauses; transient losses and regained focus are ignored, so
     * playback never resumes by itself.
     */
    private object AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(flag: Int) {
            when (flag) {
                AudioManager.AUDIOFOCUS_LOSS -> MusicPlayer.instance.pause()
            }
        }
    }
}
