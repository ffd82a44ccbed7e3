/*
 * Shows a full-screen overlay from the permission layout on a tinted background, and tapping its
 * button calls listener.onGetPermission, or does nothing when no listener is set. Outside touches
 * don't dismiss it and no code here calls dismiss, so the caller that shows it must close it.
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

class PermissionPopup(private val context: Context) : PopupWindow(context) {

    var listener: PermissionCallback? = null

    init {
        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_permission, null)
        contentView = rootView
        rootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        contentView.findViewById<TextView>(R.id.tvGetPermission).setOnClickListener {
            listener?.onGetPermission()
        }
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.MATCH_PARENT
        isOutsideTouchable = false
        // Left unfocusable, so the back key and input focus stay with the host window.
        isFocusable = false
        isClippingEnabled = false
        setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.color_popup_background)))
    }

    interface PermissionCallback {
        fun onGetPermission()
    }
}
