/*
 * An image view that follows the finger. Each move event more than 3 pixels from the down point
 * shifts the view's layout by that offset. Once a drag has started, touch events are consumed so
 * the normal click handling does not run.
 */
package me.vd.lib.browser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.abs

/**
 * 可随意拖拽的ImageView
 */
class DragImgView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs) {
    var minDis: Int = ViewConfiguration.get(context).scaledTouchSlop
    var downX = 0f
    var downY = 0f
    var isDrag: Boolean = false
    init {
        minDis = ViewConfiguration.get(context).scaledTouchSlop
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event!!.action) {
            MotionEvent.ACTION_DOWN -> {
                isDrag = false
                downX = event.getX()
                downY = event.getY()
            }

            MotionEvent.ACTION_MOVE -> {
                // getX/getY are relative to the view, which moves with the finger, so this delta
                // is the movement since the last layout. For example, with a down at x=20 and a
                // move event at x=25, the view shifts 5 pixels right and the next event lands near
                // x=20 again.
                val moveX = event.getX() - downX
                val moveY = event.getY() - downY
                if (abs(moveX) > 3f || abs(moveY) > 3f) {
                    isDrag = true
                    layout((left + moveX).toInt(), (top + moveY).toInt(), (right + moveX).toInt(),
                        (bottom + moveY).toInt()
                    )
                }
            }

            else -> {}
        }
        // isDrag stays true until the next ACTION_DOWN, so the ACTION_UP that ends a drag is also
        // consumed and no click fires.
        if (isDrag) {
            return true
        }
        return super.onTouchEvent(event)
    }
}
