/*
 * Draws vertical dividers between grid columns. getItemOffsets reserves a gap of the paint's
 * stroke width to the right of every item outside the last column, and onDraw paints that gap
 * beneath the children. Both steps use isLastColumn, so the gaps they reserve and paint fall on
 * the same items.
 */
package net.veldedor.videodownloaderapp.util.itemdecoration

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A divider of the paint's stroke width and colour between the columns of a grid. */
class GridItemDecoration private constructor(private val paint: Paint) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The offset is truncated to whole pixels, so a stroke width of 2.5 reserves 2. The
        // default Paint has a stroke width of 0 and reserves nothing.
        if (!isLastColumn(parent, view)) outRect.right = paint.strokeWidth.toInt()
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (isLastColumn(parent, child)) continue
            c.drawRect(child.right.toFloat(), child.top.toFloat(), child.right + paint.strokeWidth,
                child.bottom.toFloat(), paint)
        }
    }

    private fun isLastColumn(parent: RecyclerView, view: View): Boolean {
        val span = spanCount(parent)
        // With 3 spans, positions 2, 5 and 8 leave a remainder of 2 and are last. A layout that is
        // not a grid gives span 1, so every item is last and no divider appears.
        return parent.getChildAdapterPosition(view) % span == span - 1
    }

    class Builder(private val context: Context) {
        private var paint = Paint()

        fun setPaint(paint: Paint) = apply { this.paint = paint }

        fun build(): RecyclerView.ItemDecoration = GridItemDecoration(paint)
    }

    companion object {
        /**
         * Falls back to 1 for any layout manager that is not a GridLayoutManager;
         * LinearItemDecoration uses this too.
         */
        internal fun spanCount(parent: RecyclerView): Int =
            (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
    }
}
