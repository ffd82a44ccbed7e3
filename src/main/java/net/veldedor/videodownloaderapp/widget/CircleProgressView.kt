/*
 * Draws a circular progress ring: a full track circle with a round-capped arc over it, whose sweep
 * is progress percent of 360 degrees. Colors, stroke width, start angle and direction are read
 * from styleable attributes once in init and stored in the two paints. Setting progress clamps it
 * to 0..100 and invalidates the view, so onDraw redraws the arc.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import net.shared.util.DensityUtils
import net.veldedor.videodownloaderapp.R

class CircleProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val trackPaint = Paint()
    private val progressPaint = Paint()
    private var trackColor = ContextCompat.getColor(context, R.color.color_button_primary_light)
    private var progressColor = ContextCompat.getColor(context, R.color.color_button_text_primary)
    /**
     * The dp2px result is turned into a Float, the type that getDimension and Paint.strokeWidth
     * use.
     */
    private var strokeWidth = DensityUtils.dp2px(context, 3.0f) * 1.0f
    private var defaultDirection = 0
    private var direction = defaultDirection
    private var startAngle = 0

    var progress = 0
        get() {
            return field
        }
        set(value) {
            // Clamps to 0..100 before requesting a redraw, e.g. 150 becomes 100 and -5 becomes 0.
            field = value
            if (field < 0) field = 0
            if (progress > 100) field = 100
            invalidate()
        }

    init {
        // Styleable entries (track color, progress color, stroke width, start angle, direction);
        // each missing one keeps the default set above.
        context.obtainStyledAttributes(attrs, R.styleable.CircleProgressView, defStyleAttr, 0)
            .apply {
                trackColor = getColor(
                    R.styleable.CircleProgressView_cpvTrackColor,
                    trackColor
                )
                progressColor =
                    getColor(R.styleable.CircleProgressView_cpvProgressColor, progressColor)
                strokeWidth = getDimension(R.styleable.CircleProgressView_cpvStrokeWidth, strokeWidth)
                startAngle = getInteger(R.styleable.CircleProgressView_cpvStartAngle, startAngle)
                direction = getInteger(R.styleable.CircleProgressView_cpvDirection, defaultDirection)
                recycle()
            }
        trackPaint.color = trackColor
        trackPaint.isAntiAlias = true
        trackPaint.strokeWidth = strokeWidth
        trackPaint.style = Paint.Style.STROKE

        progressPaint.color = progressColor
        progressPaint.isAntiAlias = true
        progressPaint.strokeWidth = strokeWidth
        progressPaint.style = Paint.Style.STROKE
        progressPaint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val centerX = width / 2
        val centerY = height / 2
        // The radius comes from the width only, less horizontal padding and one stroke width; e.g.
        // width 100, no padding and stroke 9 give (100/2) - 9 = 41.
        var radius = ((width - paddingStart - paddingEnd) / 2 - strokeWidth)
        // A view narrower than its padding plus stroke would give a negative radius, so the radius
        // is held at 0.
        if (radius < 0) radius = 0f
        val oval: RectF = RectF(
            centerX - radius,
            centerY - radius,
            centerX + radius,
            centerY + radius
        )
        // The track is drawn first so that the progress arc paints over it.
        canvas?.drawArc(oval, 0.0f, 360.0f, false, trackPaint)
        canvas?.drawArc(
            oval,
            startAngle * 1.0f,
            getProgressSweepAngle(),
            false,
            progressPaint
        )

    }

    private fun getProgressSweepAngle(): Float {
        val flagValue = if (direction == 0) {
            1
        } else {
            -1
        }
        // Direction 0 sweeps clockwise and any other value sweeps counterclockwise; e.g. progress
        // 25 gives 90 degrees, or -90 when reversed.
        return 360f * progress / 100f * flagValue
    }
}
