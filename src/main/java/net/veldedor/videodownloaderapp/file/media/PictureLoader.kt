/*
 * Queries MediaStore for every image on external storage, newest first, and maps each row into a
 * PictureModel passed to the Callback. LoaderManager calls onCreateLoader to build the
 * CursorLoader and onLoadFinished on each delivery of the cursor. Besides the raw columns, each
 * picture gets an album name taken from its parent folder, or a localized "other" string when the
 * row has no path.
 */
package net.veldedor.videodownloaderapp.file.media

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.provider.MediaStore

import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader

import java.io.File

import net.shared.util.TimeUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.file.PictureModel

class PictureLoader(private val context: Context, private val callback: Callback) : LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * DATA is listed at both index 0 and 5, so mediaLocalPath and thumbPath receive the same path;
     * reads below go by index, so the order must stay fixed.
     */
    private val projection = arrayOf(
            MediaStore.Images.Media.DATA,//大图的路径
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,//缩略图的路径
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT
    )
    override fun onLoadFinished(loader: Loader<Cursor>, mediaCursor: Cursor?) {
        // A null or closed cursor produces no callback; an empty cursor still reports an empty
        // list.
        if(mediaCursor==null || mediaCursor.isClosed){
            return
        }
        val pictures = ArrayList<PictureModel>()
        val count  = mediaCursor.count
        if(count<=0){
            callback.onPicturesLoaded(pictures)
            return
        }
        // Works only if the cursor starts before the first row, which the rewind at the end keeps
        // true for the next delivery; 4 rows yield 4 pictures.
        while(!mediaCursor.isLast){
            mediaCursor.moveToNext()
            val picture = PictureModel()
            picture.mediaLocalPath = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[0]))
            picture.mediaName = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[1]))
            picture.mediaCreateTime = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(projection[2]))
            // MediaStore keeps DATE_ADDED in seconds; the value is passed through
            // TimeUtils.toMillis before being stored.
            picture.mediaCreateTime = TimeUtils.toMillis(picture.mediaCreateTime ?: 0L)
            picture.mediaSize = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(projection[3]))
            picture.mediaId = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[4]))
            picture.thumbPath = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[5]))
            picture.width = mediaCursor.getInt(mediaCursor.getColumnIndexOrThrow(projection[6]))
            picture.height = mediaCursor.getInt(mediaCursor.getColumnIndexOrThrow(projection[7]))
            if (picture.mediaLocalPath != null) {
                // The album is the name of the file's folder: for
                // /storage/emulated/0/DCIM/Camera/a.jpg it is "Camera".
                val parentFile = File(picture.mediaLocalPath!!).parentFile
                picture.mediaAlbum = parentFile!!.name
            } else {
                picture.mediaAlbum = context.getString(R.string.other)
            }
            pictures.add(picture)
        }
        // The loader owns the cursor and delivers it again (e.g. after a configuration change), so
        // it is rewound, not closed.
        mediaCursor.moveToPosition(-1)
        callback.onPicturesLoaded(pictures)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // No selection, so all image rows come back, newest DATE_ADDED first.
        return CursorLoader(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,null,null,
                "${projection[2]} DESC")
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }
    interface Callback {
        fun onPicturesLoaded(pictures: List<PictureModel>)
    }
}
