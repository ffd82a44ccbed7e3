/*
 * Runs a repeating timer that reports elapsed milliseconds to a listener. onStart cancels any
 * earlier run, then schedules a fixed-rate task that adds periodTime to a running count and passes
 * the total to the listener. onCancel stops the executor and drops the listener.
 */
package me.vd.lib.ad

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * @param periodTime 间隔多久执行任务
 * @param delayTime  多久后开始执行任务
 */
class TimeTask(val periodTime: Long, var delayTime: Long = 0) {
    var scheduled: ScheduledThreadPoolExecutor? = null
    private var onTimeTaskListener: OnTimeTaskListener? = null
    private var timeCount: Long = 0

    fun onStart(listener: OnTimeTaskListener) {
        // Cancelling first stops any earlier executor, so two runs never report to the listener at
        // once.
        onCancel()
        timeCount = 0
        onTimeTaskListener = listener
        scheduled = ScheduledThreadPoolExecutor(2)
        if (scheduled != null) {
            scheduled!!.scheduleAtFixedRate(
                object : Runnable {
                    override fun run() {
                        // The count starts at the first tick, not at the delay. With periodTime
                        // 1000, the listener sees 1000, 2000, 3000, and so on.
                        timeCount += periodTime
                        if (onTimeTaskListener != null) {
                            onTimeTaskListener!!.onTimeChanged(timeCount)
                        }
                    }
                },
                delayTime,
                periodTime,
                TimeUnit.MILLISECONDS
            )
        }
    }

    fun onCancel() {
        if (scheduled != null) {
            scheduled!!.shutdownNow()
        }
        onTimeTaskListener = null
    }

    interface OnTimeTaskListener {
        fun onTimeChanged(time: Long?)
    }
}
