package me.vd.lib.audio.player.event

/**
 * Posted on the default EventBus when the audio player screen closes.
 */
class FinishAudioPlayerEvent
