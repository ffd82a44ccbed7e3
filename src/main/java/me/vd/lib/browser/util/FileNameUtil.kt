/*
 * Builds download names from page titles with a fixed series of replace and trim steps.
 */
package me.vd.lib.browser.util

/**
 * File names for downloads.
 */
object FileNameUtil {

    private val ILLEGAL = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+")
    private const val MAX_LENGTH = 80

    /**
     * A file name (without extension) made from a page title: characters a file system refuses
     * become "_", runs of spaces one space, at most 80 characters; "video" when nothing is left.
     */
    @JvmStatic
    fun onNameVideo(title: String): String {
        val name = title.replace(ILLEGAL, "_").replace(Regex("\\s+"), " ").trim().trim('.')
        // A title such as "???" becomes "_" and so falls back to "video".
        if (name.isEmpty() || name.all { it == '_' }) return "video"
        // Cutting at 80 can leave a trailing space, hence the second trim.
        return if (name.length > MAX_LENGTH) name.substring(0, MAX_LENGTH).trim() else name
    }
}
