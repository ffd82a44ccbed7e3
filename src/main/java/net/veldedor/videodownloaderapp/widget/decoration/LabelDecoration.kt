/*
 * Builds a RecyclerView item decoration that draws a date strip above the first row of each group.
 * getItemOffsets reserves the strip's height above such rows, and onDraw paints the strip and its
 * label in that space; both rely on startsGroup, so they agree. The strip is placed from the
 * child's top and scrolls with it. The provider is asked for the labels of a position and the one
 * before it, so it must answer for any adapter position.
 */
package net.veldedor.videodownloaderapp.widget.decoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.veldedor.videodownloaderapp.widget.decoration.label.DateLabelProvider

/**
 * Draws a date label strip (of the given height and colour, with the label's text) above the
 * first row of each group of rows that share a date label.
 */
class LabelDecoration private constructor(private val builder: Builder) {

    /**
     * The paints copy the builder's colour and height once. Height, paddingStart and the provider
     * are read from the builder again on every pass.
     */
    val decoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        private val background = Paint().apply { color = builder.color }
        private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#333333")
            textSize = builder.height * 0.45f
        }

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            if (startsGroup(parent.getChildAdapterPosition(view))) outRect.top = builder.height
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                if (!startsGroup(position)) continue
                val top = (child.top - builder.height).toFloat()
                c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), child.top.toFloat(), background)
                // Centres the text in the strip: a height of 40, an ascent of -9 and a descent of
                // 3 put the baseline 23 below the strip's top.
                val baseline = top + (builder.height - text.descent() - text.ascent()) / 2
                c.drawText(builder.provider.getDateLabel(position), (parent.paddingLeft + builder.paddingStart).toFloat(), baseline, text)
            }
        }

        private fun startsGroup(position: Int): Boolean {
            // Rows being removed have no adapter position and get no strip.
            if (position == RecyclerView.NO_POSITION) return false
            val label = builder.provider.getDateLabel(position)
            // The labels Today, Today, Yesterday start groups at 0 and 2. An empty label never
            // starts a group, and a labelled row after an empty one does start one.
            return label.isNotEmpty() && (position == 0 || label != builder.provider.getDateLabel(position - 1))
        }
    }

    /**
     * Reached only through create, so every builder has a provider. The height defaults to 0,
     * which reserves and draws no strip.
     */
    class Builder private constructor(internal val provider: DateLabelProvider) {
        internal var height = 0
        internal var color = Color.LTGRAY
        internal var paddingStart = 0
        internal var paddingEnd = 0

        fun height(height: Int) = apply { this.height = height }

        fun color(color: Int) = apply { this.color = color }

        fun paddingStart(padding: Int) = apply { paddingStart = padding }

        fun paddingEnd(padding: Int) = apply { paddingEnd = padding }

        fun build() = LabelDecoration(this)

        companion object {
            fun create(provider: DateLabelProvider) = Builder(provider)
        }
    }
}
