package net.veldedor.videodownloaderapp.model.file

/**
 * Video MediaModel: init sets mediaType, and toString appends play time and thumbnail path.
 */
class VideoModel : MediaModel() {


    var videoPlayTime :Long = 0L

    var videoThumbPath : String = ""

    /**
     * MediaFactory sets this to true when the source task is an HLSDownloadTask.
     */
    var isHLSVideo: Boolean = false

    init {
        mediaType = "TYPE_MEDIA_VIDEO"
    }

    final override fun toString(): String {
        return  "${super.toString()}videoPlayTime = $videoPlayTime \n" +
                "videoThumbPath = $videoThumbPath \n"
    }

}
