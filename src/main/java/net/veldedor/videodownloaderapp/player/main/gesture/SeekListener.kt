/*
 * Callbacks bracketing a seek gesture, with positions given in milliseconds.
 */
package net.veldedor.videodownloaderapp.player.main.gesture

interface SeekListener {
    fun onSeekStart()
    fun onSeek(positionMs: Long)
    fun onSeekEnd()
}
