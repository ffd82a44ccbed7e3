package net.veldedor.videodownloaderapp.player.main.gesture

import android.content.Context
import net.veldedor.videodownloaderapp.player.main.gesture.state.ProgressState

/**
 * Supplies context, the current volume and brightness as progress states, plus their setters.
 */
interface GestureHost {
    val context: Context
    fun getVolumeState(): ProgressState
    fun getLightState(): ProgressState
    fun setBrightness(value: Float)
    fun setVolume(value: Float)
}
