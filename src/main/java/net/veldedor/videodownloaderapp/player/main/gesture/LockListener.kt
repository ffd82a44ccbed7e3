/*
 * Callback that receives a boolean whenever a lock change is reported.
 */
package net.veldedor.videodownloaderapp.player.main.gesture

interface LockListener {
    fun onLockChanged(locked: Boolean)
}
