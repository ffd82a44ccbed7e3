/*
 * Draws horizontal dividers under rows. getItemOffsets reserves the stroke width below each item
 * outside the last row, and onDraw fills that strip across the child's full width. Both steps go
 * through isLastRow, so the space reserved and the strip painted always match.
 */
package net.veldedor.videodownloaderapp.util.itemdecoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A divider of the paint's stroke width and colour below every row but the last. */
class LinearItemDecoration private constructor(private val paint: Paint) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!isLastRow(parent, view)) outRect.bottom = paint.strokeWidth.toInt()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLastRow(parent, child)) continue
            c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(),
                child.bottom + paint.strokeWidth, paint)
        }
    }

    private fun isLastRow(parent: RecyclerView, view: View): Boolean {
        val position = parent.getChildAdapterPosition(view)
        val count = parent.adapter?.itemCount ?: 0
        // The last spanCount positions count as the last row. Ten items in a 3-span grid leave
        // positions 7, 8 and 9 without a divider, while a linear list leaves only 9. With no
        // adapter the count is 0 and every item is skipped.
        return position >= count - GridItemDecoration.spanCount(parent)
    }

    class Builder(private val context: Context) {
        private var paint = Paint()

        fun setPaint(paint: Paint) = apply { this.paint = paint }

        fun build(): RecyclerView.ItemDecoration = LinearItemDecoration(paint)
    }
}
