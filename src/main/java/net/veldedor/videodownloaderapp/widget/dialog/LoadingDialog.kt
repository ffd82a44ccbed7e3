/*
 * A plain, undimmed dialog with a transparent window that shows either an animated loading image
 * (STYLE_UPLOAD) or a spinner (STYLE_LOADING, the one-argument constructor's default), with an
 * optional message line beneath it.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import me.dt.imageloader.ImageLoader
import net.veldedor.videodownloaderapp.R

class LoadingDialog(context: Context, style: LoadingStyle) : Dialog(context) {
    private val style: LoadingStyle
    private val rootView: View
    private val messageText: TextView?

    constructor(context: Context) : this(
        context,
        LoadingStyle.STYLE_LOADING
    ) {
    }

    enum class LoadingStyle {
        STYLE_UPLOAD, STYLE_LOADING
    }


    init {
        this.style = style
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null)
        // Android requires window features such as title removal to be requested before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        messageText = rootView.findViewById(R.id.tv_loading_content)
        setContentView(rootView)
        // Clearing the background and the dim leaves only the layout's own content visible, and
        // the screen behind it is not darkened.
        window.setBackgroundDrawable(null)
        window.setDimAmount(0f)
        when (this.style) {

            LoadingStyle.STYLE_UPLOAD -> {
                findViewById<ImageView>(R.id.ivLoading).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                ImageLoader.load(context, R.drawable.loading, findViewById(R.id.ivLoading), null)
            }

            else -> {
                findViewById<ImageView>(R.id.ivLoading).visibility = View.GONE
                findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            }
        }
    }

    fun setMessage(s: String) {
        // An empty string hides the message row instead of leaving a blank line. The layout must
        // contain tv_loading_content, or the !! throws.
        if (s.isEmpty()) {
            messageText!!.visibility = View.GONE
        } else {
            messageText!!.visibility = View.VISIBLE
            messageText.text = s
        }
    }
}
