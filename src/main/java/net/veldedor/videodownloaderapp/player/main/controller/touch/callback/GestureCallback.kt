package net.veldedor.videodownloaderapp.player.main.controller.touch.callback

import net.veldedor.videodownloaderapp.player.main.gesture.GestureHost
import net.veldedor.videodownloaderapp.player.main.gesture.SeekListener

/**
 * Seek and gesture-host callbacks in one, with the single and double taps on the player.
 */
interface GestureCallback: SeekListener, GestureHost {

    /** Single tap. */
    fun onSingleTap()

    /** Double tap. */
    fun onDoubleTap()
}
