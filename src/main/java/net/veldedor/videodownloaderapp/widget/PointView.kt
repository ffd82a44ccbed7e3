/*
 * Frame view that holds an animator set from outside and cancels it when the view is removed from
 * the window.
 */
package net.veldedor.videodownloaderapp.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class PointView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    /**
     * Null until something assigns it; onDetachedFromWindow cancels it, so it stops once the view
     * is gone.
     */
    var valueAnimator: ValueAnimator? = null
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        valueAnimator?.cancel()
    }
}
