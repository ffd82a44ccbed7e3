/*
 * Uses a snackbar as a bottom popup for any view, anchored to the activity's content root.
 */
package net.shared.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.android.material.snackbar.Snackbar

object SnackbarUtils {

    /** Shows the view as the content of a short snackbar at the bottom of the activity. */
    fun showViewInSnackbar(activity: Activity?, view: View) {
        // A null activity returns before any snackbar is built.
        val root = activity?.findViewById<ViewGroup>(android.R.id.content) ?: return
        val snackbar = Snackbar.make(root, "", Snackbar.LENGTH_SHORT)
        val layout = snackbar.view as ViewGroup
        layout.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // The default text and action are removed and the background is made transparent, so only
        // the given view shows. That view must not already have a parent.
        layout.removeAllViews()
        layout.addView(view)
        snackbar.show()
    }
}
