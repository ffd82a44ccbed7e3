/*
 * Contract for showing the controls and setting their lock state.
 */
package net.veldedor.videodownloaderapp.player.main.controls.callback

interface ControlsListener {
    fun show()
    fun setLocked(status: Boolean)
}
