package net.veldedor.videodownloaderapp.player.main.gesture

import android.content.Context
import net.veldedor.videodownloaderapp.player.main.gesture.state.ProgressState

/**
 * Supplies context, start and end progress states, plus brightness and volume setters.
 */
interface GestureHost {
    val context: Context
    val startState: ProgressState
    val endState: ProgressState
    fun setBrightness(value: Float)
    fun setVolume(value: Float)
}
