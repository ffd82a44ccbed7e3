/*
 * Mutable record of a video's URL, name, definition and size.
 */
package net.veldedor.videodownloaderapp.home.search.urlparsor

data class LocalVideoInfo(
    private var videoUrl: String?,
    var videoName: String?,
    var videoDefinition:VideoDefinitionType?,
    var videoSize: Long
)
