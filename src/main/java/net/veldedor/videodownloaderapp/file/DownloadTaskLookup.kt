/*
 * Finds the download task for a media item by matching each task's id, as a string, against the
 * item's mediaId in the download manager's current list. All three functions repeat that same
 * lookup and return the task, its model, or the model's status.
 */
package net.veldedor.videodownloaderapp.file

import me.vd.lib.download.DownloadTask
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.model.task.AbstractDownloadTask

import net.veldedor.videodownloaderapp.model.file.MediaModel

object DownloadTaskLookup {

    fun getDownloadStatus(mediaModel: MediaModel): Int? {

        val currentDownloadList = BrowserDownloadManager.getInstance().currentDownloadList
        // firstOrNull means that if ids repeat, only the earliest matching task is used; a null
        // list gives null.
        val item = currentDownloadList?.firstOrNull { it.id.toString() == mediaModel.mediaId }
        // status 4 when no matching task or task model exists
        return item?.browserDownloadTaskModel?.download_status ?: 4
    }

    fun findDownloadTask(mediaModel: MediaModel): AbstractDownloadTask? {
        val currentDownloadList = BrowserDownloadManager.getInstance().currentDownloadList
        val item = currentDownloadList?.firstOrNull { it.id.toString() == mediaModel.mediaId }
        return item
    }

    fun findDownloadTaskModel(mediaModel: MediaModel): DownloadTask? {
        val currentDownloadList = BrowserDownloadManager.getInstance().currentDownloadList
        val item = currentDownloadList?.firstOrNull { it.id.toString() == mediaModel.mediaId }
        return item?.browserDownloadTaskModel
    }

}
