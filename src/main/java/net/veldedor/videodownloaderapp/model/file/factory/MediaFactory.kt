/*
 * Builds MediaModel objects from either a download task or a file on disk. For a task, the
 * subclass comes from download_type, and the id, size, name, path and page url are copied from the
 * task's model. For a file, the type is guessed from the file name and the fields are filled from
 * the File. For video files, the play time is also read through VideoDurationHelper.
 */
package net.veldedor.videodownloaderapp.model.file.factory

import java.io.File

import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.download.model.task.HLSDownloadTask

import net.veldedor.videodownloaderapp.model.file.AudioModel
import net.veldedor.videodownloaderapp.model.file.MediaModel
import net.veldedor.videodownloaderapp.model.file.PictureModel
import net.veldedor.videodownloaderapp.model.file.VideoModel
import net.veldedor.videodownloaderapp.player.VideoDurationHelper

class MediaFactory {

    fun createMedia(downloadTask: AbstractDownloadTask): MediaModel {
        val downloadModel = downloadTask.browserDownloadTaskModel
        val type = downloadModel.download_type
        // download_type 1 gives VideoModel, 2 gives PictureModel and 4 gives AudioModel; any other
        // value, such as 3, falls back to VideoModel.
        val mediaModel = when(type){
            1 ->{
                VideoModel()
            }
            2 ->{
                PictureModel()
            }
            4 ->{
                AudioModel()
            }
            else -> {
                VideoModel()
            }
        }
        // Only video models get the HLS flag, so an HLS task whose download_type is 2 yields a
        // PictureModel with no flag.
        if (downloadTask is HLSDownloadTask && mediaModel is VideoModel){
            mediaModel.isHLSVideo = true
        }
        mediaModel.mediaId = downloadModel.id.toString()
        // Assigns the same string the chosen subclass's init already set, so mediaType stays in
        // line with the class.
        mediaModel.mediaType = when(downloadModel.download_type){
            1 ->{
                "TYPE_MEDIA_VIDEO"
            }
            2 ->{
                "TYPE_MEDIA_PICTURE"
            }
            4 ->{
                "TYPE_MEDIA_AUDIO"
            }
            else -> {
                "TYPE_MEDIA_VIDEO"
            }
        }
        mediaModel.mediaCreateTime = downloadModel.create_date.time
        mediaModel.mediaSize = downloadModel.bytes_total
        mediaModel.mediaName = downloadModel.filename
        mediaModel.mediaLocalPath = downloadModel.dest_path
        mediaModel.mediaAlbum = downloadModel.orig_page_url
        return mediaModel
    }

    /**
     * Returns null when nothing exists at the path, without building a model.
     */
    fun createMedia(path: String): MediaModel? {
        val file = File(path)
        if (file.exists()){
            return createMedia(file)
        }
        return null
    }

    /**
     * Only names ending in ".mp4" (any case) count as video; every other file becomes a picture.
     */
    fun createMedia(file: File): MediaModel {
        val model = when{
            file.name.endsWith(".mp4", true)->{
                VideoModel()
            }
            else ->{
                PictureModel()
            }
        }
        // mediaId and mediaCreateTime both come from the current clock rather than from the file,
        // so models built in the same millisecond share one id.
        model.mediaId = (System.currentTimeMillis().toString())
        model.mediaSize = file.length()
        model.mediaName = file.name
        model.mediaAlbum = file.parentFile.name
        model.mediaLocalPath = file.path
        model.mediaCreateTime = System.currentTimeMillis()
        if (model is VideoModel){
            // The duration is read only for video models; pictures carry no play time.
            model.videoPlayTime = VideoDurationHelper.getDuration(model.mediaLocalPath)
        }
        return model
    }
}
