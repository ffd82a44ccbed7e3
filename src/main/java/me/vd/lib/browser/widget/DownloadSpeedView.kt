/*
 * Shows the combined download speed and progress of all downloads in a text label and a circular
 * progress indicator. A download-event listener is registered with DownloadTaskRegistry while the
 * view is attached to a window and removed when it is detached. Each event that triggers a refresh
 * re-reads the totals from BrowserDownloadManager instead of using the task passed to the
 * callback. A completed download also reports its page URL to DataTracking before the refresh.
 */
package me.vd.lib.browser.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import me.vd.lib.browser.R
import me.vd.lib.browser.base.DataTracking
import me.vd.lib.download.core.DownloadTaskRegistry
import me.vd.lib.download.component.BrowserDownloadManager
import me.vd.lib.download.model.task.AbstractDownloadTask
import me.vd.lib.download.notification.DownloadEventCallback
import net.veldedor.videodownloaderapp.widget.CircleProgressView
import net.shared.util.FileSizeFormatter

class DownloadSpeedView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Both views are looked up from the inflated layout in init, so they must exist in that layout
     * under these ids.
     */
    private var speedText: TextView
    private var progressView: CircleProgressView

    init {
        // 加载布局文件
        val view = inflate(context, R.layout.lib_browser_view_download_progress, this)
        speedText = view.findViewById(R.id.tvDownloadSpeed)
        progressView = view.findViewById(R.id.circleProgressView)
    }


    private fun setProgress(progress: Int) {
        progressView.progress = progress
    }

    /**
     * Reads the manager's totals on every call. While any task is downloading, the speed is
     * formatted as a file size with "/s" appended; for example, "1.2 MB" is shown as "1.2 MB/s".
     * Otherwise the label is hidden and cleared, and progress is reset to 0.
     */
    private fun updateSpeed() {
        val instance = BrowserDownloadManager.getInstance()
        if (instance.hasDownloadingTask()) {
            speedText.text = "${FileSizeFormatter.formatFileSize(instance.totalDownloadSpeed.toLong())}/s"
            setProgress(instance.totalDownloadPregress)
            speedText.visibility = View.VISIBLE
        } else {
            speedText.visibility = View.GONE
            setProgress(0)
            speedText.text = ""
        }

    }

    /**
     * Registering on attach means updates arrive only while the view is on screen;
     * onDetachedFromWindow removes this same listener instance.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        DownloadTaskRegistry.registerDownloadTaskListener(listener)

    }

    /**
     * The waiting and invalid callbacks do nothing; every other event refreshes the view.
     */
    private var listener = object : DownloadEventCallback {
        override fun onDownloadCreated(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadStart(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadWaiting(downloadTask: AbstractDownloadTask?) {

        }

        override fun onDownloadProgressUpdate(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadPaused(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

        override fun onDownloadComplete(downloadTask: AbstractDownloadTask?) {
            // Tracking runs only when both the task and its origPageUrl are non-null. Inside run,
            // `this` is the URL, so the view's context is reached through the qualified this.
            downloadTask?.origPageUrl?.run {
                DataTracking.onDownloadComplete(this@DownloadSpeedView.context, this)
            }
            updateSpeed()

        }

        override fun onDownloadInvalid(downloadTask: AbstractDownloadTask?) {

        }

        override fun onDownloadFailed(
            downloadTask: AbstractDownloadTask?,
            taskIdToClear: Int,
            taskPathToClear: String?,
            e: Throwable?
        ) {
            updateSpeed()
        }

        override fun onDownloadDeleted(downloadTask: AbstractDownloadTask?) {
            updateSpeed()
        }

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the same object that was registered, so the registry stops calling updateSpeed
        // on a detached view.
        DownloadTaskRegistry.unregisterDownloadTaskListener(listener)
    }
}
