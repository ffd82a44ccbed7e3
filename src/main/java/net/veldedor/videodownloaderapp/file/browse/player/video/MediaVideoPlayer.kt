/*
 * Drives an Android MediaPlayer on behalf of a PlayView, which registers this object as its
 * TextureView listener. The first onSurfaceTextureAvailable creates the player, loads the view's
 * play source and prepares it asynchronously. onPrepared then starts playback and sets up the
 * view's duration label and seek bar, and the completion, error and size callbacks push state and
 * layout back into the view. The SurfaceTexture is kept when the texture is destroyed and
 * reattached later, so release must be called to free both the player and that texture.
 */
package net.veldedor.videodownloaderapp.file.browse.player.video

import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Surface

import java.io.IOException

import kotlinx.android.synthetic.main.view_video.view.*

import me.vd.lib.download.utils.filedownloader.FileDownloadServiceProxy

import net.shared.util.TimeUtils
import net.veldedor.videodownloaderapp.R

class MediaVideoPlayer(view: PlayView) : VideoPlayer(view), MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Null until the surface first appears and again after release, so player calls made outside
     * that window do nothing.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var downloadService: FileDownloadServiceProxy = FileDownloadServiceProxy.getImpl()
    /**
     * Volume is reset to full on each start, and the write control value of 512000 stays set until
     * pause or completion clears it.
     */
    override fun start() {
        setFullVolume()
        mediaPlayer?.start()
        //限速
        downloadService.setWriteControl(512*1000.toLong())
    }

    override fun pause() {
        mediaPlayer?.pause()
        downloadService.clearWriteControl()
    }

    override fun isPlaying(): Boolean {
        return mediaPlayer?.isPlaying ?: false
    }

    /**
     * From API 26, SEEK_CLOSEST goes to the nearest frame rather than a sync frame. Older versions
     * take an Int, so the Long is truncated.
     */
    override fun seekTo(timeMills: Long) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mediaPlayer?.seekTo(timeMills, MediaPlayer.SEEK_CLOSEST)
        } else {
            mediaPlayer?.seekTo(timeMills.toInt())
        }
    }

    /**
     * The surface is detached and the player reset before release. The held SurfaceTexture is
     * freed here because onSurfaceTextureDestroyed declined to free it while it was held.
     */
    override fun release() {
        if (mediaPlayer != null) {
            mediaPlayer?.setSurface(null)
            mediaPlayer?.reset()
            mediaPlayer?.release()
            mediaPlayer = null
        }
        playView.removeView(playView.getTextureView())
        playView.release()
        surfaceTexture?.release()
        surfaceTexture = null
    }

    override fun getCurrentPosition(): Long {
        var position: Int = 0
        if (mediaPlayer != null) {
            position = mediaPlayer!!.getCurrentPosition()
        }
        return position.toLong()
    }

    override fun getDuration(): Long {
        var duration: Int = 0
        if (mediaPlayer != null) {
            duration = mediaPlayer!!.getDuration()
        }
        return duration.toLong()
    }

    private fun setFullVolume() {
        mediaPlayer?.setVolume(1.0f, 1.0f)
    }

    override fun onBufferingUpdate(mp: MediaPlayer?, percent: Int) {

    }

    /**
     * Puts the seek bar at its end and shows the start icon, so the next controller tap goes
     * through play again.
     */
    override fun onCompletion(mp: MediaPlayer?) {
        playView.sbPlayProgress.progress = playView.sbPlayProgress.max
        playView.state = VideoPlayState.STATE_COMPLETED
        playView.progressTimer.stop()
        playView.ivPlayController.setImageResource(R.mipmap.icon_video_play_start)
        downloadService.clearWriteControl()
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, which makes it call
     * onCompletion next. Calls from the setup path pass a possibly null player and zero codes, and
     * each setup failure ends in STATE_ERROR.
     */
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        playView.state = VideoPlayState.STATE_ERROR
        return false
    }

    override fun onInfo(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        return false
    }

    /**
     * Duration is in milliseconds but the seek bar max is in whole seconds, so 95400 ms gives a
     * max of 95. A clip shorter than 1000 ms leaves the previous max in place.
     */
    override fun onPrepared(mp: MediaPlayer?) {
        playView.state = VideoPlayState.STATE_PREPARED
        playView.mVideoPlayer.start()
        playView.duration = playView.mVideoPlayer.getDuration()
        playView.tvVideoTotalTime.setText(TimeUtils.formatDuration(playView.duration))
        if (playView.duration.toInt() / 1000 > 0) {
           playView.sbPlayProgress.max = playView.duration.toInt() / 1000
        }
        playView.sbPlayProgress.setEnabled(true)
        playView.play()
    }

    override fun onSeekComplete(mp: MediaPlayer?) {
    }

    override fun onVideoSizeChanged(mp: MediaPlayer?, width: Int, height: Int) {
        playView.setVideoSize(width, height)
    }

    /**
     * Only the first call sets up playback. A later call, after the view's texture was recreated,
     * swaps the held texture back in so the player keeps drawing to the same Surface.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        // 第一次Surface创建时初始化播放器
        if (surfaceTexture == null) {
            surfaceTexture = surface
            playView.state = VideoPlayState.STATE_PREPARING
            try {
                if (TextUtils.isEmpty(playView.getPlaySource())) {
                    this.onError(mediaPlayer, 0, 0)
                } else {
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer()
                        mediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
                        mediaPlayer!!.setScreenOnWhilePlaying(true)
                        mediaPlayer!!.setOnPreparedListener(this)
                        mediaPlayer!!.setOnBufferingUpdateListener(this)
                        mediaPlayer!!.setOnSeekCompleteListener(this)
                        mediaPlayer!!.setOnErrorListener(this)
                        mediaPlayer!!.setOnInfoListener(this)
                        mediaPlayer!!.setOnVideoSizeChangedListener(this)
                        mediaPlayer!!.setOnCompletionListener(this)
                    }
                    setFullVolume()
                    // reset returns a reused player to the idle state, which setDataSource
                    // requires.
                    mediaPlayer!!.reset()
                    mediaPlayer!!.setDataSource(
                        playView.context.applicationContext,
                        Uri.parse(playView.getPlaySource()),
                        null
                    )
                    // Preparation finishes later in onPrepared, and the surface and looping flag
                    // are set while it is still in progress.
                    mediaPlayer!!.prepareAsync()
                    mediaPlayer!!.setSurface(Surface(surfaceTexture))
                    mediaPlayer!!.setLooping(false)
                }
            } catch (e: IOException) {
                e.printStackTrace()
                this.onError(mediaPlayer, 0, 0)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                this.onError(mediaPlayer, 0, 0)
            } catch (e: SecurityException) {
                e.printStackTrace()
                this.onError(mediaPlayer, 0, 0)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                this.onError(mediaPlayer, 0, 0)
            }
        } else {
            if (playView.getTextureView()?.surfaceTexture != surfaceTexture) {
                playView.getTextureView()?.setSurfaceTexture(surfaceTexture)
            }
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        //called when surfaceTexture size has been changed and it will be called after onSurfaceTextureAvailable is called.
    }

    /**
     * Returning false while a texture is held stops TextureView from releasing it, so it can be
     * reattached later. The release method frees it instead.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        //持有SurfaceTexture时不释放Surface
        return surfaceTexture == null
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        //called when texture has been update by surfaceTexture.updateTeximage.
    }
}
