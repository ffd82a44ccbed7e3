package net.veldedor.videodownloaderapp.model.file

/**
 * Audio MediaModel: init fixes mediaType, and toString appends audioPlayTime after the base
 * fields.
 */
class AudioModel : MediaModel() {

    var audioPlayTime :Long = 0L

    init {
        mediaType = "TYPE_MEDIA_AUDIO"
    }

    final override fun toString(): String {
        return  "${super.toString()}audioPlayTime = $audioPlayTime \n"
    }
}
