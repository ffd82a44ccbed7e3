package net.veldedor.videodownloaderapp.player.main.controller.touch.callback

import net.veldedor.videodownloaderapp.player.main.gesture.GestureHost
import net.veldedor.videodownloaderapp.player.main.gesture.SeekListener

/**
 * Seek and gesture-host callbacks in one, with start and end around each gesture.
 */
interface GestureCallback: SeekListener, GestureHost {

    /** 手势开始 */
    fun onGestureStart()

    /** 手势结束 */
    fun onGestureEnd()
}
