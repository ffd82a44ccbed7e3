/*
 * Popup showing a countdown in seconds from a duration of 5000. timerListener is a tick listener
 * that turns an elapsed value into the remaining whole seconds and dismisses the popup at zero.
 * Any dismissal stops countDownTimer through the dismiss listener.
 */
package net.veldedor.videodownloaderapp.widget.popup

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.other.IntervalTimer

/**
 * ================================================
 * 类描述：倒计时
 */

class CountdownPopup(
    private val context: Context
) :
    PopupWindow(context) {

    val countDownTimer = IntervalTimer(1000L)

    private val durationMillis: Long = 5000L

    private val dismissListener = object : OnDismissListener {
        override fun onDismiss() {
            countDownTimer.stop()
        }
    }

    //倒计时
    val timerListener: IntervalTimer.TickListener = object : IntervalTimer.TickListener {
        override fun onTick(elapsed: Long?) {
            if (elapsed == null) {
                return
            }
            // The remaining time is shown as whole seconds by integer division: elapsed 3000 gives
            // 2000 and "2s", and elapsed 3500 gives 1500 and "1s".
            val nextTime = durationMillis - elapsed
            contentView.findViewById<TextView>(R.id.tvCountTime).text = "${nextTime / 1000}s"
            // At exactly 0 the popup dismisses, and that dismissal stops countDownTimer.
            if (nextTime == 0L) {
                //倒计时数时结束后关闭
                dismiss()
            }
        }
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.popup_window_count_time, null)
        contentView = view
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setOnDismissListener(dismissListener)
    }

}
