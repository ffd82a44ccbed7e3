/*
 * Mutable description of a media file: path, display name and video dimensions.
 */
package net.veldedor.videodownloaderapp.player.main.playback.media

class MediaFileInfo(
    var filePath: String = "",
    var fileName: String = "",
) {
    var width: Int = 0
    var height: Int = 0

    /**
     * Float division: height 0 yields Infinity, or NaN when width is also 0.
     */
    fun getAspectRatio(): Float = width.toFloat() / height.toFloat()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MediaFileInfo) return false

        return filePath == other.filePath &&
            fileName == other.fileName &&
            width == other.width &&
            height == other.height
    }

    /**
     * Width and height feed both equality and the hash, so updating them changes an instance's
     * hash code.
     */
    override fun hashCode(): Int {
        var result = filePath.hashCode()
        result = 31 * result + fileName.hashCode()
        result = 31 * result + width
        result = 31 * result + height
        return result
    }

    override fun toString(): String =
        "MediaFileInfo(" +
            "filePath=$filePath, " +
            "fileName=$fileName, " +
            "width=$width, " +
            "height=$height)"
}
