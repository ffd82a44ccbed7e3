/*
 * Shows a signed-in user's saved search keywords from a Room database, both as one joined line of
 * text and as a two-column grid, and lets the user add a keyword, remove one, or clear them all.
 * Database reads and writes run on the IO dispatcher, and view changes are switched to the main
 * dispatcher. setUserId must be called with a non-zero id before setView, which builds the
 * adapter; later changes either re-query into that adapter through reLoadData or edit its list
 * directly. Edit mode swaps the trash icon for delete and cancel labels, and the delete label asks
 * for confirmation before clearing everything.
 */
package me.vd.lib.search.history.view

import android.content.Context
import android.content.DialogInterface
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.room.Room

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import me.vd.lib.search.history.R
import me.vd.lib.search.history.SearchHistoryCallback
import me.vd.lib.search.history.adapter.SearchHistoryAdapter
import me.vd.lib.search.history.util.StringUtil
import me.vd.lib.search.history.util.TimeUtil
import me.vd.lib.search.history.db.SearchHistoryEntity
import me.vd.lib.search.history.db.VNDataBase

class SearchHistoryView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Built in init. setView checks it for null, but the other methods dereference it with !! and
     * assume it is set.
     */
    var db: VNDataBase? = null
    var tagName = "SearchHistoryView"
    /**
     * Zero means no user is set, and setView returns early in that case. getAll and
     * deleteAllHistory are scoped by this id, but the single-keyword delete is not passed it.
     */
    private var userId: Long = 0
    private var callback: SearchHistoryCallback? = null
    /**
     * Stays null until setView finds at least one entry. Every use goes through a safe call, so
     * those uses do nothing before then.
     */
    var searchHistoryAdapter: SearchHistoryAdapter? = null

    init {
        // Must run before initListener, which looks up the inflated child views by id.
        View.inflate(context, R.layout.lib_search_history_view, this)
        // Each view instance builds its own database object. If the schema version changes without
        // a migration, fallbackToDestructiveMigration drops the tables, and the stored history is
        // lost.
        db = Room.databaseBuilder(context, VNDataBase::class.java, "dt-vd-searchhistory")
            .fallbackToDestructiveMigration()
            .build()
        initListener()
    }

    /**
     *
     * @param userId Id của user đăng nhập
     */
    fun setUserId(userId: Long) {
        this.userId = userId
    }

    /**
     * Thiết lập callback cho hành động của thẻ lịch sử
     * @param callback me.vd.lib.search.history.SearchHistoryCallback
     */
    fun setCallback(callback: SearchHistoryCallback) {
        this.callback = callback
    }

    /**
     * Thiết lập giao diện của thẻ lịch sử tìm kiếm
     */
    fun setView() {
        // Both guards return silently and leave the container with the visibility it had.
        if (userId == 0L) return
        if (db == null) return
        // Đọc lịch sử ở luồng nền, cập nhật giao diện ở luồng chính
        GlobalScope.launch(Dispatchers.IO) {
            // Only the first ten entries, in whatever order getAll returns, are shown.
            val searchHistories: List<SearchHistoryEntity> = db!!.searchHistoryDao().getAll(userId)
            withContext(Dispatchers.Main) {
                if (searchHistories.isNotEmpty()) {
                    findViewById<RelativeLayout>(R.id.searchHistoryContainer).visibility = View.VISIBLE
                    var inTime = 0
                    var historyStr = ""
                    val list = ArrayList<String>()
                    for (searchHistory in searchHistories) {
                        // Each keyword is followed by three spaces. For example, entries "a" and
                        // "b" give the text "a   b   " and the list ["a","b"]. With fifteen
                        // entries, the loop stops after the tenth.
                        historyStr += searchHistory.content + "   "
                        // A null content becomes the string "null" through string concatenation.
                        list.add("" + searchHistory.content)
                        inTime++
                        if (inTime >= 10) {
                            break
                        }
                    }

                    findViewById<TextView>(R.id.historyContentTv).text = historyStr
                    // A new adapter is created on every call, which replaces the previous adapter
                    // and discards its edit state.
                    searchHistoryAdapter =
                        SearchHistoryAdapter(list, context, object : SearchHistoryAdapter.OnItemActionListener {
                            /**
                             * Tìm kiếm theo từ khóa trong lịch sử
                             * @param content từ khóa tìm kiếm
                             */
                            override fun onSearch(content: String?, position: Int) {
                                // reLoadData launches its own coroutine and returns at once, so
                                // the host callback runs before the refreshed list is shown.
                                reLoadData()
                                callback?.onSearch(content, position)
                            }

                            /**
                             *
                             * @param keyword từ lịch sử bị xóa
                             */
                            override fun delHistory(keyword: String?) {
                                // A null keyword is passed on as an empty string. The database
                                // delete runs in the background while the callback fires
                                // immediately.
                                deleteSearchHistory(keyword ?: "")
                                callback?.onClickItemDelete(keyword)
                            }

                            /**
                             * Bắt đầu edit mode cho adapter
                             * @param isEdit = true : sẽ bắt đầu edit mode cho phép user xóa item, thay đổi gđ
                             * .............= false : sẽ huỷ bỏ tất cả hành động và giao diện của editMode
                             */
                            override fun editMode(isEdit: Boolean) {
                                // Toggles the same three views that the cancel label resets in
                                // initListener.
                                if (isEdit) {
                                    findViewById<ImageView>(R.id.garbageHistoryIv).visibility = View.GONE
                                    findViewById<TextView>(R.id.deleteHistoryTv).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.cancelHistoryTv).visibility = View.VISIBLE
                                } else {
                                    findViewById<ImageView>(R.id.garbageHistoryIv).visibility = View.VISIBLE
                                    findViewById<TextView>(R.id.deleteHistoryTv).visibility = View.GONE
                                    findViewById<TextView>(R.id.cancelHistoryTv).visibility = View.GONE
                                }
                                searchHistoryAdapter?.notifyDataSetChanged()
                            }
                        })

                    findViewById<RecyclerView>(R.id.flSearchHistories).adapter = searchHistoryAdapter
                    val gridLayoutManager = GridLayoutManager(context, 2)
                    findViewById<RecyclerView>(R.id.flSearchHistories).layoutManager = gridLayoutManager
                } else {
                    findViewById<RelativeLayout>(R.id.searchHistoryContainer).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Thêm lịch sử tìm kiếm vào danh sách tra cứu
     * @param keyword từ khóa tìm kiếm
     */
    fun addSearchHistory(keyword: String?) {
        // Keywords that StringUtil.isNull rejects are not stored.
        if (StringUtil.isNull(keyword)) {
            return
        }

        GlobalScope.launch(Dispatchers.IO) {
            val searchHistoryEntity = SearchHistoryEntity()
            searchHistoryEntity.uid = userId
            searchHistoryEntity.content = keyword
            // Each entry is stamped with the UTC timestamp from TimeUtil.
            val timestampLong = TimeUtil.getUTCTimestampLong()
            searchHistoryEntity.setTime(timestampLong)
            db!!.searchHistoryDao().insertHistory(searchHistoryEntity)
            // If setView has not yet built the adapter, this refresh shows the container and the
            // text, but the grid stays empty.
            reLoadData()
        }
    }

    /**
     * Xóa toàn bộ lịch sử tìm kiếm
     */
    fun deleteSearchHistory() {
        GlobalScope.launch(Dispatchers.IO) {
            // After all of the user's rows are removed, setView re-queries the database and hides
            // the container because the result is empty.
            db!!.searchHistoryDao().deleteAllHistory(userId)
            setView()
            // This callback is invoked from the IO coroutine, not on the main thread.
            callback?.onDeleteAllHistory()
        }
    }

    /**
     * Xóa từ khóa tìm kiếm
     * @param historyStr từ khóa tìm kiếm
     */
    fun deleteSearchHistory(historyStr: String) {
        if (StringUtil.isNull(historyStr)) {
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            // Matches on the keyword text alone.
            db!!.searchHistoryDao().deleteHistory(historyStr)
            withContext(Dispatchers.Main) {
                // Removes the first matching string from the grid only. The joined text line keeps
                // the keyword until the next reload.
                searchHistoryAdapter?.listData?.remove(historyStr)
                searchHistoryAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Public; calling it again only replaces the click listeners.
     */
    fun initListener() {
        findViewById<TextView>(R.id.deleteHistoryTv).setOnClickListener {
            showDeleteTip()
        }

        findViewById<ImageView>(R.id.garbageHistoryIv).setOnClickListener {
            // A tap before the adapter exists reaches only the host callback.
            searchHistoryAdapter?.enterEditMode()
            callback?.onDeleteHistory()
        }

        findViewById<TextView>(R.id.cancelHistoryTv).setOnClickListener {
            findViewById<ImageView>(R.id.garbageHistoryIv).visibility = View.VISIBLE
            findViewById<TextView>(R.id.deleteHistoryTv).visibility = View.GONE
            findViewById<TextView>(R.id.cancelHistoryTv).visibility = View.GONE
            // Clears the adapter flag directly, without going through its editMode callback, and
            // applies the same view changes that callback would.
            searchHistoryAdapter?.isEditMode = false
            searchHistoryAdapter?.notifyDataSetChanged()
            callback?.onClickCancel()
        }
    }

    private fun showDeleteTip() {
        // Confirming clears all of the user's history and then notifies the host. Cancelling only
        // notifies the host.
        val alertDialog = AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.title_dialog_warning))
            .setMessage(context.getString(R.string.tip_delete_file_title))
            .setPositiveButton(
                context.getString(R.string.file_delete_confirm)
            ) { dialog, which -> deleteSearchHistory(); callback?.onClickDialogDelete() }
            .setNegativeButton(
                context.getString(R.string.file_delete_cancel)
            ) { dialog, which -> callback?.onClickDialogCancel() }
            .create()
        // Dialog buttons exist only after show(), so they are styled afterwards.
        alertDialog.show()
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            .setTextAppearance(R.style.MyCustomTabTextAppearance)
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextAppearance(R.style.MyCustomTabTextAppearance)

        // The cancel button gets the grey color and the confirm button gets the primary color.
        val btnPositive = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
        btnPositive.setTextColor(context.resources.getColor(R.color.color_999999))
        val btnNegative = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        btnNegative.setTextColor(context.resources.getColor(R.color.color_primary))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
    }

    /**
     * Updates the existing adapter in place instead of creating a new one. It applies the same
     * ten-entry limit and the same text joining as setView.
     */
    private fun reLoadData() {
        GlobalScope.launch(Dispatchers.IO) {
            val searchHistoryEntities: List<SearchHistoryEntity> = db!!.searchHistoryDao().getAll(userId)
            withContext(Dispatchers.Main) {
                if (searchHistoryEntities.isEmpty()) {
                    findViewById<RelativeLayout>(R.id.searchHistoryContainer).visibility = View.GONE
                } else {
                    findViewById<RelativeLayout>(R.id.searchHistoryContainer).visibility = View.VISIBLE
                    var inTime = 0
                    var historyStr = ""
                    val list: MutableList<String> = ArrayList()
                    for (searchHistory in searchHistoryEntities) {
                        historyStr += searchHistory.content + "   "
                        list.add("" + searchHistory.content)
                        inTime++
                        if (inTime >= 10) {
                            break
                        }
                    }

                    findViewById<TextView>(R.id.historyContentTv).text = historyStr
                    // replaceAll swaps the grid's data, and notifyDataSetChanged then redraws
                    // every item.
                    searchHistoryAdapter?.replaceAll(list)
                    searchHistoryAdapter?.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Returns true when the grid view, its adapter, or any items are missing. This reflects the
     * adapter's current count, not the database, so it returns true before setView has built an
     * adapter.
     */
    val isEmpty: Boolean
        get() {
            if (findViewById<RecyclerView?>(R.id.flSearchHistories) == null ||
                findViewById<RecyclerView?>(R.id.flSearchHistories)?.adapter == null ||
                findViewById<RecyclerView?>(R.id.flSearchHistories)?.adapter!!.itemCount <= 0
            ) {
                return true
            }
            return false
        }
}
