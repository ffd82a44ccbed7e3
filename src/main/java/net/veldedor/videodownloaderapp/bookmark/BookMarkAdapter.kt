/*
 * Binds each bookmark row by loading its icon over a one-letter placeholder and giving the row its
 * own BookMarkViewModel. That view model's observer fills in the name and URL, or removes the row
 * once its value turns null. The menu button opens a popup that holds the same view model, and
 * tapping the row opens the bookmark in a web view and finishes the screen. The context is cast to
 * both LifecycleOwner and Activity, so it must be both.
 */
package net.veldedor.videodownloaderapp.bookmark

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import me.dt.imageloader.ImageLoadOptions
import me.dt.imageloader.ImageLoader
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import me.dt.util.ui.screen.ScreenUtils
import me.vd.lib.browser.api.BrowserLibApi
import net.shared.util.DensityUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.bookmark.BookMark
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.TextDrawable
import net.veldedor.videodownloaderapp.widget.popup.BookmarkMenuPopup
import java.net.MalformedURLException
import java.net.URL

class BookMarkAdapter(private val context: Context) : EasyRecyclerAdapter<Any>(null) {
    /**
     * Icon edge in dp, turned into pixels for the placeholder's width and height.
     */
    private val iconSize = 26
    override fun onBindData(holder: EasyViewHolder<*>, item: Any?, position: Int) {
        val bookMark = item as BookMark
        val builder = ImageLoadOptions.Builder()
        val itemSize = DensityUtils.dp2px(context, iconSize.toFloat())
        // The label starts as the full bookmark URL and becomes its host only when parsing yields
        // a non-blank host.
        var appName = bookMark.url
        // A string with no known protocol gives no URL. When the host is missing or blank, the raw
        // URL stays as the label.
        val url = try { URL(bookMark.url) } catch (e: MalformedURLException) { null }
        if (url != null && url.host.isNotBlank()) {
            appName = url.host
        }
        // The placeholder shows the first character of that label in white, so rows without a
        // loadable picture still get a letter icon.
        builder.placeholder = TextDrawable(appName.substring(0, 1), itemSize, itemSize,
            ContextCompat.getColor(context, R.color.color_white))
        val options = builder.build()
        ImageLoader.load(context,
            bookMark.picUrl,
            holder.itemView.findViewById(R.id.iv_icon),
            options)
        // A new view model and observer are made on every bind, each tied to the context's
        // lifecycle rather than to the row.
        val handler =
            BookMarkViewModel(context as LifecycleOwner, MarkObserver(this, bookMark, holder))
        // Setting the value sends it to the observer, which fills in the name and URL text.
        handler.mark.value = bookMark
        holder.itemView.findViewById<ImageView>(R.id.iv_menu)
            .setOnClickListener(MenuClickListener(this, handler))
        holder.itemView.setOnClickListener(ItemClickListener(this, bookMark))
    }

    override fun createItemView(group: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_bookmark, group, false)
    }

    private class MenuClickListener(
        private val adapter: BookMarkAdapter,
        private val viewModel: BookMarkViewModel,
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            showMenu(adapter, v!!, viewModel)
        }
    }

    private class ItemClickListener(
        private val adapter: BookMarkAdapter,
        private val mark: BookMark,
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // When no browser service is registered, nothing opens, but the activity still
            // finishes.
            ServiceLocator.getService(BrowserLibApi::class.java)
                ?.gotoWebView(adapter.context, mark.url)
            (adapter.context as Activity).finish()
        }

    }

    /**
     * Keeps the bookmark from bind time, because the value that signals deletion is null and
     * cannot identify the row.
     */
    private class MarkObserver(
        private val adapter: BookMarkAdapter,
        private val bookMark: BookMark,
        private val holder: EasyViewHolder<*>,
    ) : Observer<BookMark> {
        override fun onChanged(t: BookMark?) {
            if (t == null) {
                // A null mark means the bookmark was deleted, so its row is removed, wherever it
                // now stands; a list already refreshed without it stays as it is.
                adapter.remove(bookMark)
            } else {
                holder.itemView.findViewById<TextView>(R.id.tv_name).text = t.name
                holder.itemView.findViewById<TextView>(R.id.tv_url).text = t.url
            }
        }
    }

    companion object {
        // Opens the popup above the anchor when there is not enough room below it.
        fun showMenu(adapter: BookMarkAdapter, v: View, handler: BookMarkViewModel) {
            val menuPopup = BookmarkMenuPopup(adapter.context)
            menuPopup.bookmarkHandler = handler
            val location = IntArray(2)
            v.getLocationOnScreen(location)
            // remain is the space from the anchor's top to the bottom of the screen, e.g. screen
            // 2000 px, anchor top 1800 px gives 200 px.
            val remain = ScreenUtils.getScreenHeight(menuPopup.context) - location[1]
            if (remain < menuPopup.contentHeight) {
                // With 200 px left and a 300 px menu, the offset lifts the popup so its bottom
                // lines up with the anchor's bottom.
                menuPopup.showAsDropDown(v, 0, -menuPopup.contentHeight)
            } else {
                // Otherwise the offset of minus the anchor height makes the popup start at the
                // anchor's top edge.
                menuPopup.showAsDropDown(v, 0, -v.height)
            }
        }
    }
}
