/*
 * Lists downloads still in progress followed by completed media, with date labels drawn between
 * rows and an empty view when the list has nothing. onCreate fills mediaList from the FileManager
 * singleton, builds the adapter on that list, and registers as both refresh and media listener.
 * onRefresh and onListChanged rebuild mediaList in the same order and push it through refreshList,
 * which also updates the empty view. onDestroy unregisters both listeners, so the singleton no
 * longer calls back into a finished activity. The date label provider reads mediaList through the
 * companion's getMediaList, so its labels follow the list's current contents.
 */
package net.veldedor.videodownloaderapp.home.search.download

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.shared.util.DensityUtils
import net.shared.util.TimeUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.home.search.download.adapter.LocalMediaAdapter
import net.veldedor.videodownloaderapp.model.file.MediaModel
import net.veldedor.videodownloaderapp.widget.decoration.LabelDecoration
import net.veldedor.videodownloaderapp.widget.decoration.label.DateLabelProvider

class FileDownloadListActivity: BaseActivity(), View.OnClickListener, FileManager.RefreshListener, FileManager.FileListListener {
        private var adapter : LocalMediaAdapter? = null
        /**
         * Read in onCreate from the launch intent's extra, and false when that extra is absent.
         */
        private var fromWebView : Boolean = false;
        /**
         * Rows are indexed by position into this list, with downloading items first and completed
         * ones after, and both the adapter and the date labels rely on that.
         */
        private var mediaList = ArrayList<MediaModel>();
    companion object{
        private var extraFromWebView : String = "DownloadActivity.from_web_view";

        fun getExtraKey(): String {
            return extraFromWebView
        }

        fun getMediaList(activity: FileDownloadListActivity): ArrayList<MediaModel> {
            return activity.mediaList
        }

        /**
         * The flag travels as a boolean extra under the key from getExtraKey, which onCreate reads
         * back.
         */
        fun start(context: Context, fromWebView: Boolean) {
            val intent = Intent(context, FileDownloadListActivity::class.java)
            intent.putExtra(getExtraKey(), fromWebView)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        this.fromWebView = intent.getBooleanExtra(extraFromWebView, false);
        FileManager.getInstance().addRefreshListener(this);
        FileManager.getInstance().addMediaListener(this);
        // Downloading items are added before completed ones so they appear at the top; onRefresh
        // and onListChanged keep the same order.
        mediaList.addAll(FileManager.getInstance().downloadingList)
        mediaList.addAll(FileManager.getInstance().getCompletedMedia());
        findViewById<ImageView>(R.id.ivClose).setOnClickListener(this);

        adapter = LocalMediaAdapter(mediaList, this);
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(
                this,
                LinearLayoutManager.VERTICAL,
                false
        )
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter;
        // 设置日期标签分割线
        val dateDecoration: RecyclerView.ItemDecoration = LabelDecoration.Builder.create(object : DateLabelProvider {
            override fun getDateLabel(position: Int): String { // 根据位置获取日期标签内容
                // Positions outside the list, such as -1 or an index past the end after the list
                // shrinks, get an empty label instead of throwing. In range, mediaCreateTime is
                // asserted non-null, so an item without a creation time throws.
                if (position >= 0 && position < getMediaList(this@FileDownloadListActivity).size) {
                    return TimeUtils.formatDateLabel(
                            this@FileDownloadListActivity,
                            getMediaList(this@FileDownloadListActivity).get(
                                    position
                            ).mediaCreateTime!!
                    )
                }
                return ""
            }
        }) // 日期标签高度
                .height(DensityUtils.dp2px(this, 31f)) // 日期标签的颜色
                .color(ContextCompat.getColor(this, R.color.color_999999)) // 日期标签的左间距
                .paddingStart(DensityUtils.dp2px(this, 16f))
                .paddingEnd(DensityUtils.dp2px(this, 16f))
                .build().decoration
       findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dateDecoration);

        // Run once here so the empty view is correct before any listener callback arrives.
        updateEmptyState();
    }
    private fun refreshList(){
        // notifyDataSetChanged makes every row rebind, and the date decoration redraws from the
        // refreshed mediaList.
        adapter?.replaceAll(mediaList);
        adapter?.notifyDataSetChanged();
        updateEmptyState();
    }

    private fun updateEmptyState(){
        // The empty view and the content view are always toggled together, so exactly one of them
        // is visible.
        if (mediaList.isEmpty()){
            findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.VISIBLE;
            findViewById<LinearLayout>(R.id.vgContent).visibility = View.GONE;
        }else{
            findViewById<LinearLayout>(R.id.vgEmpty).visibility = View.GONE;
            findViewById<LinearLayout>(R.id.vgContent).visibility = View.VISIBLE;
        }
    }
    /**
     * Clears and refills mediaList in the same way as onRefresh, so the visible list matches
     * FileManager after either callback.
     */
    override fun onListChanged(){
        mediaList.clear()
        mediaList.addAll(FileManager.getInstance().downloadingList)
        mediaList.addAll(FileManager.getInstance().getCompletedMedia());
        refreshList();
    }

    /**
     * Intentionally empty: this screen only reacts to onListChanged and onRefresh.
     */
    override fun onPictureChanged() {
    }

    override fun onAudioChanged() {
    }

    override fun onVideoChanged() {
    }

    override fun onRefresh() {
        mediaList.clear()
        mediaList.addAll(FileManager.getInstance().downloadingList)
        mediaList.addAll(FileManager.getInstance().getCompletedMedia());
        refreshList();
    }

    override fun onClick(v: View?) {
        when(v?.id){
            R.id.ivClose->{
                onBackPressed();
            }
        }
    }

    override fun onDestroy(){
        super.onDestroy();
        FileManager.getInstance().removeRefreshListener(this);
        // Undoes addMediaListener from onCreate by removing this activity from the media listener
        // collection directly.
        FileManager.getInstance().mediaListeners.remove(this);
    }

    /**
     * Finishes the activity outright, and the close icon routes through here as well.
     */
    override fun onBackPressed() {
        finish();
    }
}
