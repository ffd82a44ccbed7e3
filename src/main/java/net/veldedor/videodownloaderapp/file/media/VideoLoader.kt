/*
 * Queries MediaStore for every video on external storage, newest first, and builds a VideoModel
 * for each row for the Callback. For each video it also runs a second, synchronous query against
 * the video thumbnails table keyed by that video's id, so the work grows with the number of
 * videos. onLoadFinished runs on each cursor delivery; the loader's cursor is rewound and kept,
 * while each thumbnail cursor is closed after use.
 */
package net.veldedor.videodownloaderapp.file.media

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore

import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import net.shared.util.TimeUtils
import net.veldedor.videodownloaderapp.model.file.VideoModel

class VideoLoader(private val context: Context,private val callback: Callback) : LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Positions differ from the other media loaders (id at 3, album at 4, size at 6), and
     * onLoadFinished reads by these positions.
     */
    private val projection = arrayOf(
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DATE_ADDED,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.ALBUM,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE
    )

    interface Callback {
        fun onVideosLoaded(videos : List<VideoModel>)
    }
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,null,null,
                "${projection[2]} DESC")
    }
    override fun onLoadFinished(loader: Loader<Cursor>, mediaCursor: Cursor?) {
        // A null or closed cursor produces no callback; with zero rows the loop is skipped and an
        // empty list is still delivered.
        if(mediaCursor==null || mediaCursor.isClosed){
            return
        }
        val videos = ArrayList<VideoModel>()
        val count  = mediaCursor.count
        if(count>0){
            // Relies on the cursor starting before the first row; each pass advances one row and
            // stops after the last.
            while(!mediaCursor.isLast){
                mediaCursor.moveToNext()
                val video = VideoModel()
                video.mediaLocalPath = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[0]))
                video.mediaName = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[1]))
                video.mediaCreateTime = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(projection[2]))
                // MediaStore keeps DATE_ADDED in seconds; the value is passed through
                // TimeUtils.toMillis before being stored.
                video.mediaCreateTime = TimeUtils.toMillis(video.mediaCreateTime ?: 0L)
                video.mediaId = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[3]))
                video.mediaAlbum = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[4]))
                video.videoPlayTime = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(projection[5]))
                video.mediaSize = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(projection[6]))
                // Selects thumbnail rows whose VIDEO_ID equals this video's id, bound as an
                // argument; only the first match is read below.
                val cursor = context.contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID), MediaStore.Video.Thumbnails.VIDEO_ID + "=?", arrayOf(video.mediaId!!),null)
                // With a null cursor or no matching thumbnail row, videoThumbPath stays "".
                var thumbPath = ""
                if (cursor != null && cursor.moveToFirst()) {
                    thumbPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Thumbnails.DATA))
                }
                // This cursor belongs to this method, unlike the loader's, so it is closed on
                // every pass.
                cursor?.close()
                video.videoThumbPath = thumbPath
                videos.add(video)
            }
        }
        // The loader owns the cursor and delivers it again (e.g. after a configuration change), so
        // it is rewound, not closed.
        mediaCursor.moveToPosition(-1)
        callback.onVideosLoaded(videos)
    }
    override fun onLoaderReset(loader: Loader<Cursor>) {

    }
}
