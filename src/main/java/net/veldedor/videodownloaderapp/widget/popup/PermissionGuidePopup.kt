/*
 * Covers the screen with a tinted overlay from the permission guide layout, and its one button
 * calls listener.onGetPermission. With no listener set, the tap does nothing. No code here
 * dismisses the popup and outside touches don't either, so whoever shows it must close it.
 */
package net.veldedor.videodownloaderapp.widget.popup

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import net.veldedor.videodownloaderapp.R

class PermissionGuidePopup(private val context: Context) : PopupWindow(context) {

    var listener: PermissionGuideCallback? = null

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_permission_guide, null)
        contentView = rootView
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        contentView.findViewById<TextView>(R.id.tvGetPermission).setOnClickListener {
            listener?.onGetPermission()
        }
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = false
        // Lets the window extend past the screen edges.
        isClippingEnabled = false
        isFocusable = false
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_popup_background)))
    }

    interface PermissionGuideCallback {
        fun onGetPermission()
    }
}
