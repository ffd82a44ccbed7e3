/*
 * Shows the bookmark list in a vertical RecyclerView, with a close button that finishes the host
 * activity. onViewCreated sets the title, builds the adapter, then creates BookMarkListViewModel
 * with the bookmark DAO, this fragment and a BookMarkObserver. Each list the observer receives
 * replaces the adapter contents and toggles the no-data layout. The adapter is set up before the
 * loader, so any list delivered from then on has an adapter to fill.
 */
package net.veldedor.videodownloaderapp.bookmark

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import me.dt.libbase.base.app.structure.BaseFragment
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.bookmark.BookMark

class WebSiteBookMarkFragment : BaseFragment() {

    private var adapter: BookMarkAdapter? = null
    private lateinit var loader: BookMarkListViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_bookmark, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.tv_title).setText(R.string.title_bookmarks)

        // 找到返回按钮并设置点击事件
        val ivClose = requireView().findViewById<ImageView>(R.id.iv_close)
        ivClose.setOnClickListener {
            // 销毁当前页面
            activity?.finish()
        }

        //load bookmark list.
        val listView = requireView().findViewById<RecyclerView>(R.id.rv_bookmarks)

        listView.layoutManager = LinearLayoutManager(listView.context, LinearLayoutManager.VERTICAL, false)

        adapter = BookMarkAdapter(listView.context)
        listView.adapter = adapter

        // 监听书签数据变化
        loader = BookMarkListViewModel(
            MyApplication.getInstance().database.bookMarkDao(),
            this,
            BookMarkObserver(this)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Reaches the fragment's private adapter and view through the held reference; each change
     * value is cast to List<BookMark>?.
     */
    private class BookMarkObserver<T>(private val fragment: WebSiteBookMarkFragment) : Observer<T> {
        override fun onChanged(t: T?) {
            val bookMarks = t as List<BookMark>?
            fragment.adapter?.clear()
            fragment.adapter?.addAll(bookMarks)

            // requireView throws IllegalStateException when the fragment has no view, so changes
            // must arrive only while the view exists.
            val vgNoData = fragment.requireView().findViewById<LinearLayout>(R.id.ll_no_data)
            // Null or empty shows the no-data layout, e.g. an empty list makes it visible while
            // one bookmark hides it.
            vgNoData.visibility = if (bookMarks.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
    }
}
