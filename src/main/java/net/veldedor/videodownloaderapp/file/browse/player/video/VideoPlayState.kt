/*
 * Playback states held by PlayView and set both by the view and by MediaVideoPlayer callbacks.
 */
package net.veldedor.videodownloaderapp.file.browse.player.video

enum class VideoPlayState {
    STATE_ERROR,
    STATE_IDLE,
    STATE_PREPARING,
    STATE_PREPARED,
    STATE_PLAYING,
    STATE_PAUSED,
    STATE_BUFFERING_PLAYING,
    STATE_BUFFERING_PAUSED,
    STATE_COMPLETED,
    STATE_DESTROY
}
