/*
 * Quality levels, each paired with a resolution label string.
 */
package net.veldedor.videodownloaderapp.home.search.urlparsor

enum class VideoDefinitionType (val definitionTypeName: String){
    LOW("240p"),
    NORMAL("480P"),
    MEDIUM("720p"),
    HIGH("720P");
}
