/*
 * Entry point for the audio player. It adds tracks to the shared MusicQueue, opens AudioActivity
 * at a chosen index, and sets the notification channel and icons. Fill the queue before starting
 * the activity, because starting it passes only the index.
 */
package me.vd.lib.audio.player

import android.content.Context
import me.vd.lib.audio.player.service.music.MusicItem
import me.vd.lib.audio.player.service.music.MusicQueue
import me.vd.lib.audio.player.service.notification.NotificationConfig
import me.vd.lib.audio.player.ui.AudioActivity

object AudioPlayerFacade {

    const val ACTION_INDEX = "playIndex"
    const val KEY_INDEX = "index"

    /**
     * 填充播放队列后从startIndex开始播放
     */
    fun startFillAudioPlayerLibraryAutoPlayWithStartIndex(context: Context,
                                                          musicData: List<MusicItem>,
                                                          startIndex: Int) {
        // Each item goes through MusicQueue.add. The queue is not cleared here, so calling this
        // twice adds the list twice.
        for (item in musicData) {
            MusicQueue.add(item)
        }
        startAudioPlayerLibraryIndexAfterDataReady(context, startIndex)
    }

    /**
     * 填充播放队列，处于准备就绪的状态
     */
    fun startFillAudioPlayerLibraryQueueReadyForPlay(musicData: List<MusicItem>) {
        for (item in musicData) {
            MusicQueue.add(item)
        }
    }

    /**
     * 启动列表前需要先填充数据
     *
     * @param startIndex 初始的序列
     */
    fun startAudioPlayerLibraryIndexAfterDataReady(context: Context, startIndex: Int) {
        AudioActivity.start(context, startIndex)
    }

    fun setNotificationChannelInfo(channelId: String, smallIconResId: Int, largeIconResId: Int) {
        NotificationConfig.channelId = channelId
        // Icon IDs of 0 or less keep the current NotificationConfig value, while channelId is
        // always overwritten.
        if (smallIconResId > 0) {
            NotificationConfig.smallIconResId = smallIconResId
        }
        if (largeIconResId > 0) {
            NotificationConfig.largeIconResId = largeIconResId
        }
    }
}
