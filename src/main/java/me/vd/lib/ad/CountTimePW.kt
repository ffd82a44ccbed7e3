/*
 * Shows a centred popup that counts down from 5 seconds, driven by a TimeTask built with 1000L and
 * started in show. Each tick turns the elapsed time into seconds left: 2000 elapsed gives "3s".
 * The popup closes itself when exactly 0 ms are left, and any dismissal cancels the task through
 * the dismiss listener.
 */
package me.vd.lib.ad

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

class CountTimePW(val context: Context) : PopupWindow(context) {

    private val COUNT_TIME = 5000L
    private val countTimeTask = TimeTask(1000L)
    private val onDismissListener = PopupWindow.OnDismissListener {
        countTimeTask.onCancel()
    }

    private val timeListener = object : TimeTask.OnTimeTaskListener {
        override fun onTimeChanged(time: Long?) {
            if (time != null) {
                val leave = COUNT_TIME - time
                // The timer ticks on a pool thread; the view is changed on the main thread.
                contentView.post {
                    contentView.findViewById<TextView>(R.id.tvCountTime)?.text = "${(leave) / 1000}s"
                    // Only an elapsed time of exactly 5000 closes the popup here.
                    if (leave == 0L) {
                        dismiss()
                    }
                }
            }
        }
    }

    init {
        contentView = LayoutInflater.from(context)
            .inflate(R.layout.lib_ad_popup_window_count_time, null)
        initPopupWindow()
    }

    private fun initPopupWindow() {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Outside touches can close the popup too, and the dismiss listener then cancels the
        // countdown.
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setOnDismissListener(onDismissListener)
    }

    fun show(view: View) {
        countTimeTask.onStart(timeListener)
        showAtLocation(view, Gravity.CENTER, 0, 0)
    }

}
