/*
 * playAnim runs in the browser activity. It closes the dialog, measures the centre of the download
 * button on screen, and starts this activity with that point as float extras and no window
 * transition. onCreate builds its view tree in code and moves a 40dp icon from the screen centre
 * to that point, along a curve bent by one control point. It finishes itself when the animation
 * ends.
 */
package me.vd.lib.browser.webview

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.PointF
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import me.vd.animation.BezierEvaluator
import me.vd.lib.browser.R

/**
 * A see-through screen over the browser in which a file icon flies along a curve from the middle
 * of the screen to the browser's download button, then closes. It is started when a download has
 * begun, in place of the download dialog.
 */
class DownloadFileAnimActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_END_X = "end_x"
        private const val EXTRA_END_Y = "end_y"
        private const val DURATION = 600L

        /** Closes the dialog and lets the icon fly to the activity's download button. */
        @JvmStatic
        fun playAnim(activity: Activity, dialog: DialogFragment?) {
            dialog?.dismissAllowingStateLoss()
            // When the button is missing, location stays (0, 0) and width and height count as 0,
            // so the icon flies toward the top-left corner.
            val target = activity.findViewById<View>(R.id.ivDownLoad2)
            val location = IntArray(2)
            target?.getLocationOnScreen(location)
            val intent = Intent(activity, DownloadFileAnimActivity::class.java)
            intent.putExtra(EXTRA_END_X, location[0] + (target?.width ?: 0) / 2f)
            intent.putExtra(EXTRA_END_Y, location[1] + (target?.height ?: 0) / 2f)
            activity.startActivity(intent)
            // Zero for both animations makes the see-through screen appear at once over the
            // browser instead of sliding in.
            activity.overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        // 40dp in pixels, for example 120 px at density 3.0.
        val size = (resources.displayMetrics.density * 40).toInt()
        val icon = ImageView(this)
        icon.setImageResource(R.mipmap.icon_download)
        root.addView(icon, FrameLayout.LayoutParams(size, size))
        setContentView(root)

        val metrics = resources.displayMetrics
        // Both points are the icon's top-left corner, so half the icon size is subtracted from the
        // target centre. Missing extras default to the bottom-right corner of the screen.
        val start = PointF((metrics.widthPixels - size) / 2f, (metrics.heightPixels - size) / 2f)
        val end = PointF(
            intent.getFloatExtra(EXTRA_END_X, metrics.widthPixels.toFloat()) - size / 2f,
            intent.getFloatExtra(EXTRA_END_Y, metrics.heightPixels.toFloat()) - size / 2f
        )
        // The control point bends the path: first sideways, then down to the button.
        val animator = ValueAnimator.ofObject(BezierEvaluator(PointF(end.x, start.y)), start, end)
        animator.duration = DURATION
        animator.addUpdateListener {
            val point = it.animatedValue as PointF
            icon.x = point.x
            icon.y = point.y
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Leaving without a transition returns straight to the browser underneath.
                finish()
                overridePendingTransition(0, 0)
            }
        })
        animator.start()
    }
}
