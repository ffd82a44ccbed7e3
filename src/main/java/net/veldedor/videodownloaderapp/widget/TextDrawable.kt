/*
 * Draws text centred on a rounded rectangle that fills the bounds. The intrinsic size comes from
 * the constructor, and the text size is fixed at 0.6 of that height. Drawing at other bounds
 * resizes only the background.
 */
package net.veldedor.videodownloaderapp.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** A letter, in the given colour, centred on a grey rounded square of the given size. */
class TextDrawable(private val text: String, private val width: Int, private val height: Int, textColor: Int) : Drawable() {

    private val background = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#9E9E9E") }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = textColor
        textAlign = Paint.Align.CENTER
        textSize = height * 0.6f
    }

    override fun draw(canvas: Canvas) {
        val rect = RectF(bounds)
        // The corner radius is a fifth of the drawn height, so 50 px high gives 10.
        val radius = rect.height() / 5
        canvas.drawRoundRect(rect, radius, radius, background)
        // ascent is negative, so this moves the baseline below the centre: an ascent of -30 and a
        // descent of 8 put it 11 below.
        val baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, rect.centerX(), baseline, textPaint)
    }

    override fun getIntrinsicWidth() = width

    override fun getIntrinsicHeight() = height

    override fun setAlpha(alpha: Int) {
        background.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // Only the text is filtered; the background keeps its colour.
        textPaint.colorFilter = colorFilter
    }

    /**
     * Rounded corners leave transparent pixels, so the drawable always reports itself as
     * translucent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
