package net.veldedor.videodownloaderapp.model.file

/**
 * Base holder for one media item's fields. Each subclass overwrites mediaType in its init block
 * and extends toString. toString prints every field on its own line as "name = value", and
 * subclasses append their own lines after these.
 */
open class MediaModel {

    var mediaId: String = ""

    var mediaType: String = "TYPE_MEDIA_UNKNOWN"

    var mediaCreateTime: Long? = 0

    var mediaSize: Long? = 0

    var mediaName: String = ""

    var mediaLocalPath: String = ""

    var mediaAlbum: String = ""

    override fun toString(): String {
        return "mediaId = $mediaId \n" +
                "mediaType = $mediaType \n" +
                "mediaCreateTime = $mediaCreateTime \n" +
                "mediaSize = $mediaSize \n" +
                "mediaName = $mediaName \n" +
                "mediaLocalPath = $mediaLocalPath \n" +
                "mediaAlbum = $mediaAlbum \n"
    }


}
