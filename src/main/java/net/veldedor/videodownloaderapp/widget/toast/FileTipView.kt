/*
 * A text view with centred white text and 12 dp padding; withStyle sets its message and background
 * colour.
 */
package net.veldedor.videodownloaderapp.widget.toast

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import net.veldedor.videodownloaderapp.R

/** The tip shown when a download ends: "download success" on green or "download failed" on red. */
class FileTipView(context: Context) : AppCompatTextView(context) {

    enum class TipStyle { SUCCESS, FAILED }

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
        // 12 dp in pixels; a density of 3 gives 36.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    }

    /**
     * Returns the view itself so it can be styled inline. Any style other than SUCCESS shows the
     * failure text.
     */
    fun withStyle(style: TipStyle): FileTipView {
        if (style == TipStyle.SUCCESS) {
            setText(R.string.tip_download_success)
            setBackgroundColor(Color.parseColor("#2E7D32"))
        } else {
            setText(R.string.tip_download_failed)
            setBackgroundColor(Color.parseColor("#C62828"))
        }
        return this
    }
}
