/*
 * Keeps the app's in-memory media library: three loaders fill the video, picture and audio lists,
 * keeping only entries whose file exists and sorting them newest first, and once all three have
 * reported, they are merged into allMediaList. In parallel, downloadCallback keeps downloadingList
 * in step with the download manager's tasks and moves a finished task's model into its typed list
 * and allMediaList. Changes go out through four listener lists: library lists, the downloading
 * list, per-task status, and selection by file path. All state lives on one lazily created
 * singleton. listDownloadMedia runs once the download service binds, and the load methods need an
 * AppCompatActivity for LoaderManager.
 */
package net.veldedor.videodownloaderapp.file

import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.loader.app.LoaderManager

import java.io.File

import me.vd.lib.browser.util.CheckUtil
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.download.notification.DownloadEventCallback
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog

import net.shared.util.SnackbarUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.file.media.AudioLoader
import net.veldedor.videodownloaderapp.file.media.PictureLoader
import net.veldedor.videodownloaderapp.file.media.VideoLoader
import net.veldedor.videodownloaderapp.model.file.AudioModel
import net.veldedor.videodownloaderapp.model.file.MediaModel
import net.veldedor.videodownloaderapp.model.file.PictureModel
import net.veldedor.videodownloaderapp.model.file.VideoModel
import net.veldedor.videodownloaderapp.model.file.factory.MediaFactory
import net.veldedor.videodownloaderapp.player.VideoDurationHelper
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.widget.toast.FileTipView

/**
 * 媒体库管理类
 * 负责管理媒体库的加载 提供媒体资源的数据
 *
 */
class FileManager : BrowserDownloadManager.DownloadListener {

    companion object {
        // 延迟初始化的单例
        @get:JvmName("instanceProp")
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { FileManager() }
        /**
         * The property getter is renamed to instanceProp on the JVM because its default name,
         * getInstance, would clash with this function's JVM signature.
         */
        fun getInstance() = instance
    }




    var context: Context? = null

    // 类型对应id
    val mediaLoaderIds =
        arrayOf(0, 1, 2)

    // 加载状态
    val loadFinished =
        arrayOf(false, false, false, false) // ps：0:视频 1:图片 2:音频 3：全部

    /**
     * Last accepted progress event, in epoch milliseconds; 0 lets the first progress event
     * through.
     */
    private var lastProgressTime = 0L
    /**
     * One timestamp is shared by every task, so with several downloads running, at most one
     * progress event per 1.5 s window reaches updateMediaFromTask.
     */
    private var progressIntervalMs = 1500 // 1.5s节流
    var videoList = ArrayList<VideoModel>()
    var pictureList = ArrayList<PictureModel>()
    var audioList = ArrayList<AudioModel>()

    // 全部数据 在每个类型的数据加载完毕后进行合并
    var allMediaList =
        ArrayList<MediaModel>()      // 已完成的下载（文件系统）
    /**
     * Entries are matched to tasks by comparing mediaId with the task model's id converted to a
     * string.
     */
    var downloadingList = ArrayList<MediaModel>() // 下载中的下载（任务系统）
    var mediaListeners = ArrayList<FileListListener>()
    var refreshListeners = ArrayList<RefreshListener>() // 下载刷新监听器
    var downloadListeners = ArrayList<DownloadStatusListener>() // 下载状态监听器

    /**
     * Selection is keyed by mediaLocalPath, so two models with the same path are selected or
     * unselected together.
     */
    val selectedPaths = mutableSetOf<String>()


    val downloadCallback: DownloadEventCallback =
        object : DownloadEventCallback {
            override fun onDownloadCreated(downloadTask: AbstractDownloadTask?) {
                GLog.d("onDownloadCreated url = " + downloadTask?.downloadUrl)
                // A null task is ignored; nothing is added and no refresh is sent.
                if (downloadTask == null) {
                    return
                }
                val mediaModel = MediaFactory().createMedia(downloadTask)
                downloadingList.add(mediaModel)
                notifyRefreshListeners()
            }

            override fun onDownloadWaiting(downloadTask: AbstractDownloadTask?) {
                GLog.d("onDownloadWaiting url = " + downloadTask?.downloadUrl)
                updateMediaFromTask(downloadTask)
            }

            override fun onDownloadStart(downloadTask: AbstractDownloadTask?) {
                GLog.d("onDownloadStart url = " + downloadTask?.downloadUrl)
                updateMediaFromTask(downloadTask)
            }

            override fun onDownloadProgressUpdate(downloadTask: AbstractDownloadTask?) {
                GLog.d(
                    "onDownloadProgressUpdate url = " + downloadTask?.downloadUrl
                )
                // Example: if an update is accepted at t=10000, events at 10800 and 11400 are
                // dropped and the one at 11500 passes, because 11500-10000 is not below 1500.
                val now = System.currentTimeMillis()
                if (now - lastProgressTime < progressIntervalMs) {
                    return
                }

                updateMediaFromTask(downloadTask)
                // Only accepted events move the window; pause, completion and failure events are
                // never throttled and always call through.
                lastProgressTime = now
            }

            override fun onDownloadPaused(downloadTask: AbstractDownloadTask?) {
                GLog.d("onDownloadPaused url = " + downloadTask?.downloadUrl)
                updateMediaFromTask(downloadTask)
            }

            override fun onDownloadComplete(downloadTask: AbstractDownloadTask?) {
                GLog.d("onDownloadComplete url = " + downloadTask?.downloadUrl)
                // The media model is moved into the library before the tip is shown, so a failure
                // while showing the tip cannot skip that move.
                addDownloadedMedia(downloadTask)
                try {
                    SnackbarUtils.showViewInSnackbar(
                        MyApplication.get().currentActivity,
                        FileTipView(MyApplication.get()).withStyle(FileTipView.TipStyle.SUCCESS)
                    );
                } catch (e: Exception) {
                    // Any exception from showing the tip is logged and swallowed, so the download
                    // callback returns normally.
                    GLog.e(e.message)
                }
            }

            override fun onDownloadFailed(
                downloadTask: AbstractDownloadTask?,
                taskIdToClear: Int,
                taskPathToClear: String?,
                e: Throwable?
            ) {
                GLog.d("onDownloadFailed url = " + downloadTask?.downloadUrl)
                updateMediaFromTask(downloadTask)
                // The tracking event is only built for a non-null task; if no IDataTracker service
                // is registered, the safe call logs nothing.
                downloadTask?.let {
                    val params = mutableMapOf<String, String>()
                    params["item_ID"] = downloadTask.downloadUrl
                    params["page_url"] = downloadTask.origPageUrl
                    params["video_type"] = CheckUtil.getVideoType(downloadTask.origPageUrl)
                    ServiceLocator.instance.getService(IDataTracker::class.java)
                        ?.logEvent("video_download_fail", params)
                }
                try {
                    SnackbarUtils.showViewInSnackbar(
                        MyApplication.get().currentActivity,
                        FileTipView(MyApplication.get()).withStyle(FileTipView.TipStyle.FAILED)
                    );
                } catch (e: Exception) {
                    GLog.e(e.message)
                }

            }

            override fun onDownloadDeleted(downloadTask: AbstractDownloadTask?) {
                GLog.d("onDownloadDeleted url = " + downloadTask?.downloadUrl)
                // Only removes the entry from downloadingList; status listeners are not told about
                // deletion here.
                handleDownloadDeleted(downloadTask)
            }


            override fun onDownloadInvalid(downloadTask: AbstractDownloadTask?) {
                GLog.d("onDownloadInvalid url = " + downloadTask?.downloadUrl)
                updateMediaFromTask(downloadTask)
            }
        }



    override fun onBindSuccess() {
        // The downloading list is rebuilt from the manager only after the download service has
        // bound, since the manager's task list is read here.
        listDownloadMedia()
    }

    override fun onBindFailed() {
    }


    @Synchronized
    fun listDownloadMedia() {
        // The list is rebuilt from scratch; if the manager returns a null list, it stays empty and
        // listeners are still refreshed.
        downloadingList.clear()
        BrowserDownloadManager.getInstance().currentDownloadList?.forEach {
            val mediaModel = MediaFactory().createMedia(it)
            downloadingList.add(mediaModel)
        }
        GLog.d("listDownloadMedia size = ${downloadingList.size}")
        notifyRefreshListeners()
    }

    interface DownloadStatusListener {
        fun onDownloadWaiting(url: String?)

        fun onDownloadProgress(url: String?, progress: Int)

        fun onDownloadPaused(url: String?, progress: Int)

        fun onDownloadComplete(url: String?, path: String?)

        fun onDownloadDeleted(url: String?)
    }

    /**
     * 刷新监听器
     */
    interface RefreshListener {
        fun onRefresh()
    }

    /**
     * 高效分发：遍历监听器，转换状态后通知
     */
    private fun dispatchDownloadStatus(task: AbstractDownloadTask?) {
        // A null task skips every listener. A status outside 0..5, or a missing model, sends no
        // callback.
        for (listener in downloadListeners) {
            if (task == null) continue
            val downloadStatus = (task.browserDownloadTaskModel?.download_status)
            when (downloadStatus) {
                4 -> listener.onDownloadComplete(
                    task.downloadUrl,
                    task.getCurrentFilePath()
                )  // 完成
                2, 3 -> listener.onDownloadPaused(
                    task.downloadUrl,
                    (task.getPercentage() * 100).toInt()
                )  //  暂停
                1 -> listener.onDownloadProgress(
                    task.downloadUrl,
                    (task.getPercentage() * 100).toInt()
                ) // 下载中
                0 -> listener.onDownloadWaiting(task.downloadUrl)  // 等待中
                // Deletion events reach handleDownloadDeleted, which does not call this method, so
                // onDownloadDeleted fires only when status 5 arrives through an update or
                // completion event.
                5 -> listener.onDownloadDeleted(task.downloadUrl)  // 删除
            }
        }
    }


    /**
     * 从下载中列表移除任务
     */
    private fun removeDownloadedTask(task: AbstractDownloadTask?) {
        val completedMedia =
            downloadingList.firstOrNull {
                (task?.browserDownloadTaskModel?.id).toString() == it.mediaId
            }
        downloadingList.remove(completedMedia)
        // Refresh listeners are called only when an entry was actually removed.
        if (completedMedia != null) notifyRefreshListeners()
    }


    /**
     * 视频数据加载
     */
    fun loadVideos(appCompatActivity: AppCompatActivity) {
        // LoaderManager.initLoader reuses a loader already registered under the same id for this
        // activity instead of creating a new one.
        LoaderManager.getInstance(appCompatActivity).initLoader(
            mediaLoaderIds[0], null,
            VideoLoader(
                appCompatActivity,
                object : VideoLoader.Callback {
                    override fun onVideosLoaded(data: List<VideoModel>) {
                        // Loader ids double as indexes into loadFinished. Slots 0..2 are per type,
                        // and slot 3 (mediaLoaderIds.size) is the combined flag. The slot is set
                        // even for an empty result; an empty result leaves the previous list in
                        // place but is still reported, so the combined list can complete.
                        loadFinished[mediaLoaderIds[0]] = true
                        if (data.isNotEmpty()) {
                            // Entries whose file is missing are dropped, and the rest are sorted
                            // by mediaCreateTime, descending.
                            videoList = ArrayList(data.filter { File(it.mediaLocalPath).exists() }
                                .sortedWith(VideoCreateTimeComparator()))
                            notifyLoaderFinished(mediaLoaderIds[0])
                        } else notifyLoaderFinished(mediaLoaderIds[0])
                        GLog.d("video load finish size = ${videoList.size}")
                    }
                })
        )
    }


    /**
     * 照片数据加载
     */
    fun loadPictures(appCompatActivity: AppCompatActivity) {
        LoaderManager.getInstance(appCompatActivity).initLoader(
            mediaLoaderIds[1], null,
            PictureLoader(
                appCompatActivity,
                object : PictureLoader.Callback {
                    override fun onPicturesLoaded(data: List<PictureModel>) {
                        // Same pattern as loadVideos: the flag is set before notifying, so
                        // onLoaderStateChanged sees this type as done.
                        loadFinished[mediaLoaderIds[1]] = true
                        if (data.isNotEmpty()) {
                            // Sorted newest first by PictureCreateTimeComparator after dropping
                            // entries whose file is missing.
                            pictureList = ArrayList(data.filter { File(it.mediaLocalPath).exists() }
                                .sortedWith(PictureCreateTimeComparator()))
                            notifyLoaderFinished(
                                mediaLoaderIds[1]
                            )
                        } else notifyLoaderFinished(mediaLoaderIds[1])
                        GLog.d("picture load finish size = ${pictureList.size}")
                    }
                })
        )
    }

    /**
     * 音频数据加载
     */
    fun loadAudios(appCompatActivity: AppCompatActivity) {
        LoaderManager.getInstance(appCompatActivity).initLoader(
            mediaLoaderIds[2], null,
            AudioLoader(
                appCompatActivity,
                object : AudioLoader.Callback {
                    override fun onAudioLoaded(data: List<AudioModel>) {
                        // Slot 2 is set even for an empty result, so the combined list can still
                        // be built when there is no audio.
                        loadFinished[mediaLoaderIds[2]] =
                            true
                        if (data.isNotEmpty()) {
                            audioList = ArrayList(data.filter { File(it.mediaLocalPath).exists() }
                                .sortedWith(AudioCreateTimeComparator()))
                            notifyLoaderFinished(mediaLoaderIds[2])
                        } else notifyLoaderFinished(mediaLoaderIds[2])
                        GLog.d("audio load finish size = ${audioList.size}")
                    }
                })
        )
    }

    /**
     * 添加媒体监听
     * @param listener FileListListener
     */
    fun addMediaListener(listener: FileListListener) {
        // Adding the same listener twice is ignored; there is no matching remove method for media
        // listeners here.
        if (!mediaListeners.contains(listener)) {
            mediaListeners.add(listener)
        }
    }

    /**
     * 添加刷新监听
     * @param listener RefreshListener
     */
    fun addRefreshListener(listener: RefreshListener) {
        if (!refreshListeners.contains(listener)) {
            refreshListeners.add(listener)
        }
    }

    /**
     * 解除刷新监听
     * @param listener RefreshListener
     */
    fun removeRefreshListener(listener: RefreshListener) {
        refreshListeners.remove(listener)
    }

    /**
     * 数据加载完成后回调处理
     * @param type Int
     */
    private fun notifyLoaderFinished(type: Int) {
        onLoaderStateChanged(type)
    }

    // 获取下载完成的列表
    @Synchronized
    fun getCompletedMedia(): ArrayList<MediaModel> {
        // Each completed task is matched against scannedMediaList by id string. Only tasks not
        // already present are turned into models.
        val completedTasks = BrowserDownloadManager.getInstance().getCompletedDownloadTaskList(1)
        val appendMediaList = ArrayList<MediaModel>();
        completedTasks.forEach { item ->
            var hasMedia = false;
            scannedMediaList.forEach {
                if (item.getID().toString() == it.mediaId) {
                    hasMedia = true
                }
            }

            if (!hasMedia) {
                // 这是一个下载项目
                val media = MediaFactory().createMedia(item);

                if (media is VideoModel) {
                    // A video's play time comes from the task's total_time first, and the file is
                    // probed for its duration only when that is missing or not positive.
                    media.videoPlayTime = item.browserDownloadTaskModel?.total_time ?: 0L;
                    if (media.videoPlayTime <= 0) {
                        media.videoPlayTime =
                            VideoDurationHelper.getDuration(media.mediaLocalPath);
                    }
                }

                appendMediaList.add(media)
            }
        }
        if (!appendMediaList.isEmpty()) {
            // New models go to the front as one block, keeping their order from the task list,
            // ahead of media already scanned.
            scannedMediaList.addAll(0, appendMediaList)
        }

        // Entries whose file no longer exists are dropped on every call, replacing the list
        // instance.
        scannedMediaList =
            ArrayList<MediaModel>(scannedMediaList.filter { File(it.mediaLocalPath).exists() });

        // The returned list is the internal scannedMediaList itself, so a caller that changes it
        // changes the state kept here.
        return scannedMediaList
    }

    private var scannedMediaList =
        ArrayList<MediaModel>()      // 已完成的下载

    /**
     * 加载结果处理
     * @param type Int
     */
    fun onLoaderStateChanged(type: Int) {
        // Per-type listeners are told first, even before the combined list exists; an id not in
        // mediaLoaderIds notifies no one here.
        for (listener in mediaListeners) {
            if (type == mediaLoaderIds[0]) {
                listener.onVideoChanged()
            } else if (type == mediaLoaderIds[1]) {
                listener.onPictureChanged()
            } else if (type == mediaLoaderIds[2]) {
                listener.onAudioChanged()
            }
        }

        // check if all done
        if (loadFinished.filterIndexed { index, b -> index < 3 }.all { it }) {
            loadFinished[mediaLoaderIds.size] = true
        }

        if (loadFinished[mediaLoaderIds.size]) {
            allMediaList.clear()
            allMediaList.addAll(videoList)
            allMediaList.addAll(pictureList)
            allMediaList.addAll(audioList)
            // Example: videos at times 5 and 1 and a picture at time 3 become 5, 3, 1, because
            // MediaCreateTimeComparator sorts descending.
            if (allMediaList.size > 1) allMediaList.sortWith(MediaCreateTimeComparator())
            GLog.d("all load finish size = ${allMediaList.size}")
            for (listener in mediaListeners) {
                listener.onListChanged()
            }
        }
    }

    /**
     * 判断是否加载完成
     * @param id Int
     * @return Boolean
     */
    fun isLoaded(id: Int): Boolean {
        // Ids 0..2 ask about one type, and 3 asks about the combined list; any other id returns
        // false instead of indexing out of range.
        return if (id < 0 || 3 < id) {
            false
        } else loadFinished[id]
    }

    /**
     * 媒体变化监听
     */
    interface FileListListener {
        fun onListChanged()
        fun onVideoChanged()
        fun onPictureChanged()
        fun onAudioChanged()
    }

    /**
     * 媒体删除
     * @param media MediaModel
     */
    fun deleteMedia(media: MediaModel) {
        val success = FileHelper.deleteMedia(media)
        val file = File(media.mediaLocalPath);
        // The model is kept only if deletion failed and the file still exists; a file already gone
        // counts as deleted.
        if (!success&&file.exists()) {
            return
        }
        // The type strings choose which typed list to update; an unknown type still removes the
        // model from allMediaList and calls onListChanged.
        when (media.mediaType) {
            "TYPE_MEDIA_PICTURE" -> {
                pictureList.remove(media)
                for (listener in mediaListeners) {
                    listener.onPictureChanged()
                }
            }

            "TYPE_MEDIA_VIDEO" -> {
                videoList.remove(media)
                for (listener in mediaListeners) {
                    listener.onVideoChanged()
                }
            }

            "TYPE_MEDIA_AUDIO" -> {
                audioList.remove(media)
                for (listener in mediaListeners) {
                    listener.onAudioChanged()
                }
            }

            else -> {}
        }
        allMediaList.remove(media)
        for (listener in mediaListeners) {
            listener.onListChanged()
        }
    }

    private class MediaCreateTimeComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // Arguments are swapped (o2 before o1), giving newest first; an item that is not a
            // MediaModel throws ClassCastException at the cast.
            return compareValues((o2 as MediaModel).mediaCreateTime, (o1 as MediaModel).mediaCreateTime)
        }
    }

    private class VideoCreateTimeComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // Same descending order as MediaCreateTimeComparator, but the cast needs every item to
            // be a VideoModel.
            return compareValues((o2 as VideoModel).mediaCreateTime, (o1 as VideoModel).mediaCreateTime)
        }
    }

    private class PictureCreateTimeComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // Descending by creation time; every item must be a PictureModel or the cast throws.
            return compareValues((o2 as PictureModel).mediaCreateTime, (o1 as PictureModel).mediaCreateTime)
        }
    }

    private class AudioCreateTimeComparator<T> : Comparator<T> {
        override fun compare(o1: T, o2: T): Int {
            // Descending by creation time; every item must be an AudioModel or the cast throws.
            return compareValues((o2 as AudioModel).mediaCreateTime, (o1 as AudioModel).mediaCreateTime)
        }
    }

    /**
     * 取消选择媒体文件
     * @param mediaModel MediaModel
     */
    fun unselectMedia(mediaModel: MediaModel) {
        this.selectedPaths.remove(mediaModel.mediaLocalPath)
        notifySelectionChanged()
    }

    /**
     * 告知监听器已选择状态有变化
     */
    fun notifySelectionChanged() {
        for (listener in selectionListeners) {
            listener.onSelectionChanged()
        }
    }

    /**
     * 得到所有选择媒体文件
     * @return List<MediaModel>
     */
    fun getSelectedMedia(): List<MediaModel> {
        val selectedMedia = ArrayList<MediaModel>()
        // The result follows allMediaList order, and selected paths with no model in allMediaList
        // are left out.
        for (mediaModel in allMediaList) {
            if (selectedPaths.contains(mediaModel.mediaLocalPath)) {
                selectedMedia.add(mediaModel)
            }
        }
        return selectedMedia
    }

    /**
     * 选择媒体文件
     * @param mediaList List<MediaModel>
     */
    fun selectMedia(mediaList: List<MediaModel>) {
        // A null mediaLocalPath throws NullPointerException at !!, so paths added before it stay
        // selected and no notification is sent.
        mediaList.forEach { it -> selectedPaths.add(it.mediaLocalPath!!) }
        notifySelectionChanged()
    }

    /**
     * 判断媒体文件是否已经被选择
     * @param mediaModel MediaModel
     * @return Boolean
     */
    fun isSelected(mediaModel: MediaModel): Boolean {
        return selectedPaths.contains(mediaModel.mediaLocalPath)
    }

    /*
     * 监听选择状态变化
     */
    interface SelectionListener {
        fun onSelectionChanged()
    }

    var selectionListeners = ArrayList<SelectionListener>()

    /*
     * 更新下载中列表里对应的媒体模型
     */
    private fun updateMediaFromTask(task: AbstractDownloadTask?) {
        // Status listeners are told before the lookup, so they hear about tasks even when no
        // matching entry exists in downloadingList.
        dispatchDownloadStatus(task)
        val completedMedia =
            downloadingList.firstOrNull {
                (task?.browserDownloadTaskModel?.id).toString() == it.mediaId
            }
        if (completedMedia != null) {
            if (completedMedia.mediaSize == 0L) {
                // Size and play time are filled only while still zero, so the first nonzero value
                // from the task is kept; a zero from the task leaves them open for the next event.
                completedMedia.mediaSize = task?.totalBytes ?: 0
            }
            if (completedMedia is VideoModel && completedMedia.videoPlayTime == 0L) {
                completedMedia.videoPlayTime = task?.browserDownloadTaskModel?.total_time ?: 0
            }
            notifyRefreshListeners()
        }
    }

    /*
     * 添加下载完成的媒体模型到媒体库
     */
    private fun addDownloadedMedia(task: AbstractDownloadTask?) {
        // Dispatch happens before the model is moved, so status listeners see the completion even
        // if no downloading entry matches.
        dispatchDownloadStatus(task)
        val completedMedia =
            downloadingList.find { (task?.browserDownloadTaskModel?.id).toString() == it.mediaId }
        when (completedMedia) {
            is VideoModel -> {
                // The duration is read from the finished file, replacing any play time taken from
                // the task earlier.
                completedMedia.videoPlayTime =
                    VideoDurationHelper.getDuration(completedMedia.mediaLocalPath)
                // Inserting at index 0 keeps the newest-first order the comparators give on a full
                // load.
                videoList.add(0, completedMedia)
                allMediaList.add(0, completedMedia)
            }

            is PictureModel -> {
                pictureList.add(0, completedMedia)
                allMediaList.add(0, completedMedia)
            }

            is AudioModel -> {
                audioList.add(0, completedMedia)
                allMediaList.add(0, completedMedia)
            }

            else -> {}
        }
        // Removal comes after the move, so the same model object now sits in the library lists but
        // no longer in downloadingList.
        removeDownloadedTask(task)

        // The test is true only when the model exists and its path is neither null nor blank;
        // otherwise no scan is requested.
        if (completedMedia?.mediaLocalPath?.isNullOrBlank() == false) {
            FileHelper.scanFile(completedMedia.mediaLocalPath)
        }
    }

    /*
     * 处理下载删除
     */
    private fun handleDownloadDeleted(task: AbstractDownloadTask?) {
        removeDownloadedTask(task)
    }

    // 通知刷新监听器
    private fun notifyRefreshListeners() {
        // Refresh listeners receive no data; they are expected to read downloadingList themselves.
        for (listener in refreshListeners) {
            listener.onRefresh()
        }
    }
}
