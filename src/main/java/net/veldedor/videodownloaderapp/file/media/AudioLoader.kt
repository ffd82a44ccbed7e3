/*
 * Queries MediaStore for every audio file on external storage, newest first, and turns each row
 * into an AudioModel handed to the Callback. A LoaderManager drives it: onCreateLoader builds the
 * CursorLoader, and onLoadFinished runs on each delivery of that cursor, including re-deliveries.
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
import net.veldedor.videodownloaderapp.model.file.AudioModel

class AudioLoader(
        private val context: Context,
        private val callback: Callback
) : LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * onLoadFinished reads columns by position in this array, and index 2 is also the sort column,
     * so the order must stay fixed.
     */
    private val projection = arrayOf(MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM)

    interface Callback {
        fun onAudioLoaded(audios : List<AudioModel>)
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        // No selection, so all audio rows come back; DATE_ADDED descending puts the most recently
        // added first.
        return CursorLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection,null,null,
                "${projection[2]} DESC")
    }
    override fun onLoadFinished(loader: Loader<Cursor>, mediaCursor: Cursor?) {
        // A null or closed cursor produces no callback at all, whereas an empty one reports an
        // empty list.
        if(mediaCursor==null || mediaCursor.isClosed){

            return
        }
        val audios = ArrayList<AudioModel>()
        val count  = mediaCursor.count
        if(count<=0){
            callback.onAudioLoaded(audios)
            return
        }
        // Relies on the cursor starting before the first row; each pass advances one row and stops
        // after reading the last, so 3 rows give 3 models.
        while(!mediaCursor.isLast){
            mediaCursor.moveToNext()
            val audio = AudioModel()
            audio.mediaLocalPath = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[0]))
            audio.mediaName = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[1]))
            audio.mediaCreateTime = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(projection[2]))
            // MediaStore keeps DATE_ADDED in seconds; the value is passed through
            // TimeUtils.toMillis before being stored.
            audio.mediaCreateTime = TimeUtils.toMillis(audio.mediaCreateTime ?: 0L)
            audio.mediaSize = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(projection[3]))
            audio.mediaId = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[4]))
            audio.audioPlayTime = mediaCursor.getLong(mediaCursor.getColumnIndexOrThrow(projection[5]))
            audio.mediaAlbum = mediaCursor.getString(mediaCursor.getColumnIndexOrThrow(projection[6]))
            audios.add(audio)
        }
        // The loader owns the cursor and delivers it again (e.g. after a configuration change), so
        // it is rewound, not closed.
        mediaCursor.moveToPosition(-1)
        callback.onAudioLoaded(audios)
    }
    override fun onLoaderReset(loader: Loader<Cursor>) {

    }
}
