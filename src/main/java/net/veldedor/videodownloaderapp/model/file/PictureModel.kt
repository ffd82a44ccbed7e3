package net.veldedor.videodownloaderapp.model.file

/**
 * Picture MediaModel: init sets mediaType, and toString adds thumbPath, width and height, where
 * null sizes print as null.
 */
class PictureModel : MediaModel() {

    var thumbPath: String = ""

    var width :Int ?= 0

    var height :Int ?= 0

    init {
        mediaType = "TYPE_MEDIA_PICTURE"
    }

    final override fun toString(): String {
        return  "${super.toString()}thumbPath = $thumbPath \n" +
                "width = $width \n" +
                "height = $height \n"
    }
}
