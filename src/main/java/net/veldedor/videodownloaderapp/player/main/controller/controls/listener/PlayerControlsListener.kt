/*
 * Callbacks from the player control bar: seek events plus previous, next and zoom buttons.
 */
package net.veldedor.videodownloaderapp.player.main.controller.controls.listener

import net.veldedor.videodownloaderapp.player.main.gesture.SeekListener

interface PlayerControlsListener : SeekListener {
    fun onPrevious()
    fun onNext()
    fun onZoomOut()
    fun onZoomIn()
}
