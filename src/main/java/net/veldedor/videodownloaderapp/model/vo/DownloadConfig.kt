/*
 * Two page lists for search and list video pages, both empty by default.
 */
package net.veldedor.videodownloaderapp.model.vo

class DownloadConfig {
    var search_video_pages: List<String> = ArrayList()
    var list_video_pages: List<String> = ArrayList()

}
