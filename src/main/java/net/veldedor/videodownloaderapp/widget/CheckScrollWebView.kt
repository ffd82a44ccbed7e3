/*
 * Reports whether the web page can scroll vertically. Setting canScrollVer makes upward scrolling
 * read as possible, while downward checks are left to the platform.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

import me.vd.lib.log.glog.GLog

class CheckScrollWebView : WebView {

    var canScrollVer = false

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    override fun canScrollVertically(direction: Int): Boolean {
        val original = super.canScrollVertically(direction)
        GLog.d("mywebview canScrollVertically result = ${original.toString()}")
        // Direction -1 is the upward check, and with canScrollVer true it returns true even at the
        // page top.
        if (direction == -1)return original || canScrollVer
        return original
    }
}
