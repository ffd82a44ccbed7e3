/*
 * Glide bitmap transformation. transform paints the source through a clamped shader, as one
 * rounded rectangle, into a pooled bitmap of the source's size. The cache key, equals and hashCode
 * all use radius and cornerType, so requests with the same settings share cached results.
 */
package me.dt.imageloader.transformation

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import java.security.MessageDigest

/** Rounds the corners of a loaded bitmap with the given radius in pixels. */
class RoundedCornerTransformation(private val radius: Int, private val cornerType: CornerType) : BitmapTransformation() {

    enum class CornerType { ALL }

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        // The bitmap is sized from the source, not from outWidth/outHeight. pool.get returns
        // cleared pixels, so the cut corners stay transparent.
        val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val rect = RectF(0f, 0f, toTransform.width.toFloat(), toTransform.height.toFloat())
        Canvas(result).drawRoundRect(rect, radius.toFloat(), radius.toFloat(), paint)
        return result
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // E.g. radius 12 gives "RoundedCornerTransformation12ALL".
        messageDigest.update("RoundedCornerTransformation$radius$cornerType".toByteArray())
    }

    override fun equals(other: Any?) =
        other is RoundedCornerTransformation && other.radius == radius && other.cornerType == cornerType

    override fun hashCode() = radius * 31 + cornerType.hashCode()
}
