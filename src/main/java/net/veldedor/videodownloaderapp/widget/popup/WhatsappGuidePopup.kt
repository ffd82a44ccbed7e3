/*
 * Shows a full-screen guide overlay on a tinted background that closes when its yes button or the
 * surrounding vgOutside frame is tapped. showAtAnchor places it at the centre of the screen.
 */
package net.veldedor.videodownloaderapp.widget.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import net.veldedor.videodownloaderapp.R

class WhatsappGuidePopup(private val context: Context) : PopupWindow(context) {

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_window_whatsapp_guide, null)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = true
        isFocusable = false
        isClippingEnabled = false
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_popup_background)))

        contentView.findViewById<TextView>(R.id.tvYes).setOnClickListener { dismiss() }
        contentView.findViewById<FrameLayout>(R.id.vgOutside).setOnClickListener { dismiss() }
        // Keeps taps on the content from reaching the outside area
        contentView.findViewById<LinearLayout>(R.id.vgContent).setOnClickListener(EmptyClickListener)
    }

    /**
     * The anchor only supplies the window to attach to; Gravity.CENTER with zero offsets centres
     * the popup wherever the anchor sits.
     */
    fun showAtAnchor(anchor: View) {
        showAtLocation(anchor, Gravity.CENTER, 0, 0)
    }

    companion object {
        /**
         * Consumes the click without acting on it.
         */
        private object EmptyClickListener : View.OnClickListener {
            override fun onClick(v: View?) {
            }
        }
    }
}
