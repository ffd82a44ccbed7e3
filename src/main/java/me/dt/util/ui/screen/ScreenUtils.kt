/*
 * Screen width and height in pixels, taken from the given context's display metrics.
 */
package me.dt.util.ui.screen

import android.content.Context

object ScreenUtils {

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
