/*
 * Popup offering edit and delete for the bookmark held by bookmarkHandler. Both rows share one
 * click listener, which acts on the row id and then dismisses the popup.
 */
package net.veldedor.videodownloaderapp.widget.popup

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.shared.util.DensityUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.bookmark.BookMarkViewModel
import net.veldedor.videodownloaderapp.bookmark.edit.WebSiteBookMarkEditActivity

/**
 * ================================================
 * 类描述：网站收藏的编辑、删除菜单
 */

class BookmarkMenuPopup(
    val context: Context
) :
    PopupWindow(context) {

    /**
     * Measured once in init with unconstrained specs, which gives the content's natural height
     * before the popup is shown.
     */
    var contentHeight: Int = 0

    var bookmarkHandler: BookMarkViewModel? = null

    private val clickListener: View.OnClickListener = View.OnClickListener {
        when (it.id) {
            R.id.ll_edit -> {
                // Does nothing if there is no handler or no current bookmark. Otherwise it hands
                // the bookmark over through WebSiteBookMarkEditActivity.bookmark and then starts
                // that activity.
                bookmarkHandler?.mark?.value?.also { bookMark ->
                    val context: Context = it.context
                    WebSiteBookMarkEditActivity.bookmark = bookMark
                    context.startActivity(
                        Intent(
                            context,
                            WebSiteBookMarkEditActivity::class.java
                        )
                    )
                }
            }
            R.id.ll_delete -> {
                // Deletion runs on the IO dispatcher in GlobalScope, so it keeps going after the
                // popup is dismissed.
                bookmarkHandler?.also { handler ->
                    GlobalScope.launch(Dispatchers.IO) { BookMarkViewModel.DeleteBookMarkCoroutine(handler).run() }
                }
            }
        }
        // Runs for every click, including when no handler was set.
        dismiss()
    }

    init {
        val view = LayoutInflater.from(context).inflate(R.layout.popup_window_bookmark_menu, null)
        contentView = view
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        contentHeight = view.measuredHeight

        view.findViewById<LinearLayout>(R.id.ll_edit).setOnClickListener(clickListener)
        view.findViewById<LinearLayout>(R.id.ll_delete).setOnClickListener(clickListener)

        // Fixed width of 120dp; the height wraps the content.
        width = DensityUtils.dp2px(context, 120f)
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isOutsideTouchable = true
        // Focusable, and outside touches are enabled, so a touch outside the popup closes it.
        isFocusable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

}
