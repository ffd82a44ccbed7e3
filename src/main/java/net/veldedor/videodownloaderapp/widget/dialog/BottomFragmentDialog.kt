/*
 * Gives BaseFragmentDialog bottom gravity and the bottom-dialog animation style for every dialog
 * built on it.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.Gravity

import net.veldedor.videodownloaderapp.R

/**
 * Bottom-anchored dialogs. Gravity and animation are final, so subclasses cannot change them.
 */
abstract class BottomFragmentDialog : BaseFragmentDialog() {
    final override fun getWindowAnimations(): Int {
        return R.style.AnimBottomDialog
    }
    
    final override fun getGravity(): Int {
        return Gravity.BOTTOM
    }
}
