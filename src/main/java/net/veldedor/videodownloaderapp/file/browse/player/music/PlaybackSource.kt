/*
 * Holds a single process-wide mutable URL string in its companion object.
 */
package net.veldedor.videodownloaderapp.file.browse.player.music

class PlaybackSource {
    companion object {
        var currentUrl = ""
    }
}
