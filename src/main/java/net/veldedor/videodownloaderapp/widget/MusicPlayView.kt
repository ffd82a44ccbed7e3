/*
 * Wraps the view_play layout in a frame: the layout is inflated into this view when it is built,
 * and the setters reach its children by id.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import net.veldedor.videodownloaderapp.R

class MusicPlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(
    context,
    attrs,
    defStyleAttr
) {

    init {
        inflate(context,R.layout.view_play,this)
    }

    /**
     * Each call looks up circleProgressView again and passes progress through unchanged.
     */
    fun setProgress(progress:Int){
        findViewById<CircleProgressView>(R.id.circleProgressView).progress = progress
    }

    fun showPlayIcon(){
        findViewById<ImageView>(R.id.ivPlayController).setImageResource(R.mipmap.icon_music_play_card_play)
    }

}
