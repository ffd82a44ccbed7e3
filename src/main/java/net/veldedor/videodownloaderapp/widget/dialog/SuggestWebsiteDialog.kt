/*
 * Shows a bottom dialog with a caller-set title and text above a four-column grid of recommended
 * websites taken from the application config. The caller assigns title, content and listener
 * before the content view is built, because createContentView copies them into the views only
 * once. Tapping a grid item passes the matching website to the listener and then closes the
 * dialog.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.home.HomeWebsiteModel
import net.veldedor.videodownloaderapp.widget.dialog.adapter.WebsiteAdapter

class SuggestWebsiteDialog : BottomFragmentDialog() {

    public var title = ""
    public var content = ""

    public var listener: WebsiteSelectedListener? = null


    private var rootView:View?=null


    override fun createContentView() :View{

        val rootView = LayoutInflater.from(context).inflate(R.layout.dialog_suggest_website,null)
        this.rootView = rootView
        rootView.findViewById<TextView>(R.id.tvDialogTitle).text = title
        rootView.findViewById<TextView>(R.id.tvDialogContent).text = content

        rootView.findViewById<ImageView>(R.id.ivDialogClose).setOnClickListener {
            dismiss()
        }

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.recyclerView)
        // The same list instance feeds both the adapter and the click listener, so positions the
        // adapter reports index into exactly the items it displays.
        val websites = MyApplication.get().appConfig.listRecommendApp
        recyclerView.layoutManager = GridLayoutManager(context,4)
        val adapter = WebsiteAdapter(context!!, websites)
        adapter.listener = WebsiteClickListener(websites)

        recyclerView.adapter = adapter
        return rootView
    }


    inner class WebsiteClickListener(private val websites: List<HomeWebsiteModel>) : WebsiteAdapter.OnItemClickListener{
        override fun onItemClick(position: Int) {
            // An out-of-range position, such as -1, skips the callback, but the dialog still
            // dismisses.
            if (position >= 0 && position < websites.size) {
                listener?.onWebsiteSelected(websites[position])
            }
            dismiss()
        }
    }


    interface WebsiteSelectedListener{
        public fun onWebsiteSelected(website: HomeWebsiteModel)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
