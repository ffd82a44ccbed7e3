/*
 * Builds a row of five 36 dp star images, and each star sets the score to its own number when
 * tapped. setScore clamps the score to 0..5, redraws the stars through their alpha and always
 * calls the listener, even when the score did not change.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import net.veldedor.videodownloaderapp.R

/** Five stars: tapping the n-th gives a score of n and lights the stars up to it. */
class ScoreStarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private var score = 0
    private var listener: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        // 36 dp in pixels; a density of 2 gives 72.
        val size = (36 * resources.displayMetrics.density).toInt()
        for (i in 1..STARS) {
            addView(ImageView(context).apply {
                setImageResource(R.drawable.icon_star)
                contentDescription = "$i"
                setOnClickListener { setScore(i) }
            }, LayoutParams(size, size))
        }
        // All stars start dimmed, since the score starts at 0.
        showScore()
    }

    fun getScore(): Int = score

    fun setScore(score: Int) {
        this.score = score.coerceIn(0, STARS)
        showScore()
        listener?.invoke(this.score)
    }

    fun setOnScoreChangeListener(listener: (Int) -> Unit) {
        this.listener = listener
    }

    private fun showScore() {
        // Stars below the score are opaque and the rest are dimmed: a score of 3 lights children 0
        // to 2 and leaves 3 and 4 at 0.3.
        for (i in 0 until childCount) getChildAt(i).alpha = if (i < score) 1f else 0.3f
    }

    companion object {
        private const val STARS = 5
    }
}
