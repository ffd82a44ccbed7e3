/*
 * Calls a listener on the main thread at a fixed interval, passing the time elapsed since start. A
 * background executor fires each period and posts to the main looper, where the tick reports
 * elapsed and then advances it by interval.
 */
package net.veldedor.videodownloaderapp.other

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class IntervalTimer(private val interval: Long) {
    private var initialDelay: Long = 0
    private var executor: ScheduledThreadPoolExecutor? = null
    private var elapsed: Long = 0
    private var listener: TickListener? = null

    interface TickListener {
        fun onTick(elapsedMillis: Long?)
    }

    /**
     * Any earlier run is stopped and elapsed restarts at 0. With interval 1000, ticks report 0,
     * 1000, 2000, and the first comes at once.
     */
    fun start(tickListener: TickListener) {
        stop()
        elapsed = 0
        listener = tickListener
        executor = ScheduledThreadPoolExecutor(2).let {
            it.scheduleAtFixedRate({
                Handler(Looper.getMainLooper()).post {
                    listener?.onTick(elapsed)
                    elapsed += interval
                }
            }, initialDelay, interval, TimeUnit.MILLISECONDS)
            return@let it
        }
    }

    fun stop() {
        executor?.shutdownNow()
        // Ticks posted after shutdown find a null listener and report nothing, though they still
        // add to elapsed.
        listener = null
    }

}
