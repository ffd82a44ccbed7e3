package me.vd.lib.audio.player.service.notification

/**
 * Notification channel and icons the host app sets for audio playback.
 */
object NotificationConfig {
    var channelId: String = ""
    var smallIconResId: Int = 0
    var largeIconResId: Int = 0
}
