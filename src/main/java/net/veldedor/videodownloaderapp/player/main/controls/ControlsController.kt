/*
 * Shows a single lock view and reports lock changes to registered LockListeners. show makes the
 * view visible, schedules it to hide after 2000 ms on the main-thread handler, then notifies
 * listeners with true. Clicking the view locks: any pending hide is cancelled, the view goes GONE,
 * and listeners get false.
 */
package net.veldedor.videodownloaderapp.player.main.controls

import android.os.Handler
import android.os.Looper
import android.view.View
import net.veldedor.videodownloaderapp.player.main.controls.callback.ControlsListener
import net.veldedor.videodownloaderapp.player.main.gesture.LockListener

class ControlsController(ivPopLock: View) : ControlsListener {
    var handler: Handler = Handler(Looper.getMainLooper())
    private var controlsShown = false
    private val hideDelayMs = 2000L
    private val lockView: View = ivPopLock
    /**
     * Posted on the main looper, so it changes the view on the UI thread; it hides the view
     * without notifying listeners.
     */
    var hideRunnable: Runnable = object : Runnable {
        override fun run() {
            lockView.visibility = View.GONE
        }
    }
    val listeners = mutableListOf<LockListener>()

    init {
        lockView.setOnClickListener { setLocked(true) }
    }

    fun addListener(listener: LockListener?): ControlsController {
        if (listener != null) {
            listeners.add(listener)
        }
        return this
    }

    private fun notifyListeners(shown: Boolean) {
        listeners.forEach { it.onLockChanged(shown) }
    }

    /**
     * Removing before re-posting keeps at most one pending hide, so each show restarts the full
     * 2000 ms timer.
     */
    private fun setControlsVisible(visible: Boolean) {
        if (visible) {
            lockView.visibility = View.VISIBLE
            handler.removeCallbacks(hideRunnable)
            handler.postDelayed(hideRunnable, hideDelayMs)
        } else {
            handler.removeCallbacks(hideRunnable)
            lockView.visibility = View.GONE
        }
    }

    override fun show() {
        controlsShown = true
        setControlsVisible(true)
        notifyListeners(true)
    }

    /**
     * Unlocking only re-shows the view and restarts the timer; listeners are not notified.
     */
    override fun setLocked(status: Boolean) {
        if (status) {
            controlsShown = false
            setControlsVisible(false)
            notifyListeners(false)
        } else {
            setControlsVisible(true)
        }
    }
}
