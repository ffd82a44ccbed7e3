/*
 * Draws a frame layout whose four corners can be rounded separately, with an optional fill colour.
 * Radii and colour come from the RoundLayout styleable attributes, or from setRadius and
 * setSolidColor. dispatchDraw paints the fill and the children into an offscreen layer. It then
 * erases each corner's outer region with a DST_OUT paint and restores the layer, so the children
 * are clipped along with the fill.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import net.veldedor.videodownloaderapp.R

/**
 * ================================================
 * 类描述：圆角边框的实现
 */
class RoundLayout
@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    // Corner radii in pixels. A corner stays square at 0, because dispatchDraw only cuts corners
    // whose radius is above 0.
    private var radiusBottomLeft: Float = 0.toFloat()
    private var radiusBottomRight: Float = 0.toFloat()
    private var radiusTopLeft: Float = 0.toFloat()
    private var radiusTopRight: Float = 0.toFloat()
    // Fill colour drawn before the children; 0 means no fill.
    private var solidColor: Int = 0
    private val cornerPaint: Paint
    private val layerPaint: Paint

    init {
        if (attrs != null) {
            val array = context.obtainStyledAttributes(attrs, R.styleable.RoundLayout)
            solidColor = array.getColor(R.styleable.RoundLayout_rlSolidColor, 0)
            // rlRadius is the fallback for any corner that has no attribute of its own. For
            // example, rlRadius 8dp with only rlTopLeftRadius 0dp rounds the other three corners.
            val defaultRadius = array.getDimension(R.styleable.RoundLayout_rlRadius, 0f)
            radiusTopLeft = array.getDimension(R.styleable.RoundLayout_rlTopLeftRadius, defaultRadius)
            radiusTopRight = array.getDimension(R.styleable.RoundLayout_rlTopRightRadius, defaultRadius)
            radiusBottomLeft = array.getDimension(R.styleable.RoundLayout_rlBottomLeftRadius, defaultRadius)
            radiusBottomRight = array.getDimension(R.styleable.RoundLayout_rlBottomRightRadius, defaultRadius)
            array.recycle()
        }
        cornerPaint = Paint()
        cornerPaint.color = -0x1
        cornerPaint.isAntiAlias = true
        cornerPaint.style = Paint.Style.FILL
        // DST_OUT clears the layer wherever this paint draws, in proportion to the paint's alpha,
        // so the filled corner paths cut holes instead of adding paint.
        cornerPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
        layerPaint = Paint()
        // Plain paint for the layer, so restore composites it back normally.
        layerPaint.xfermode = null
    }

    fun setRadius(radius: Float) {
        this.radiusBottomRight = radius
        this.radiusBottomLeft = this.radiusBottomRight
        this.radiusTopRight = this.radiusBottomLeft
        this.radiusTopLeft = this.radiusTopRight
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // The offscreen layer keeps the erasing paint from clearing what the parent has already
        // drawn under this view.
        canvas.saveLayer(RectF(0f, 0f, canvas.width.toFloat(), canvas.height.toFloat()), layerPaint, Canvas.ALL_SAVE_FLAG)
        if (solidColor != 0) {
            canvas.drawColor(solidColor)
        }
        // Children are drawn after the fill and before the corners are cut, so both end up
        // clipped.
        super.dispatchDraw(canvas)

        if (radiusTopLeft > 0) {
            val radius = radiusTopLeft
            val path = Path()
            path.moveTo(0f, radius)
            path.lineTo(0f, 0f)
            path.lineTo(radius, 0f)
            // The path goes from (0,r) up to the corner, across to (r,0), then along the arc back
            // to (0,r). For r=20 it fills the 20x20 corner square minus its quarter circle.
            path.arcTo(RectF(0f, 0f, radius * 2f, radius * 2f), -90f, -90f)
            path.close()
            canvas.drawPath(path, cornerPaint)
        }
        if (radiusTopRight > 0) {
            val w = width
            val radius = radiusTopRight
            val path = Path()
            path.moveTo(w - radius, 0f)
            path.lineTo(w.toFloat(), 0f)
            path.lineTo(w.toFloat(), radius)
            // The same shape, mirrored: the arc sweeps from the right point (w,r) back to the top
            // point (w-r,0).
            path.arcTo(RectF(w - radius * 2f, 0f, w.toFloat(), radius * 2f), 0f, -90f)
            path.close()
            canvas.drawPath(path, cornerPaint)
        }

        if (radiusBottomLeft > 0) {
            val h = height
            val radius = radiusBottomLeft
            val path = Path()
            path.moveTo(0f, h - radius)
            path.lineTo(0f, h.toFloat())
            path.lineTo(radius, h.toFloat())
            path.arcTo(RectF(0f, h - radius * 2f, radius * 2f, h.toFloat()), 90f, 90f)
            path.close()
            canvas.drawPath(path, cornerPaint)
        }

        if (radiusBottomRight > 0) {
            val w = width
            val h = height
            val radius = radiusBottomRight
            val path = Path()
            path.moveTo(w - radius, h.toFloat())
            path.lineTo(w.toFloat(), h.toFloat())
            path.lineTo(w.toFloat(), h - radius)
            path.arcTo(RectF(w - radius * 2f, h - radius * 2f, w.toFloat(), h.toFloat()), 0f, 90f)
            path.close()
            canvas.drawPath(path, cornerPaint)
        }
        canvas.restore()
    }

    fun setSolidColor(solidColor: Int) {
        this.solidColor = solidColor
    }

}
