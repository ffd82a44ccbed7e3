/*
 * Shows used and total device storage, plus a low-space tip. Both are computed from DeviceInfo
 * each time the view is attached to a window. A tap on the view switches FileDownloader's write
 * control on or off and shows a toast with the flag's value.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import me.vd.lib.download.utils.filedownloader.FileDownloader
import net.shared.util.DeviceInfo
import net.shared.util.FileSizeFormatter
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.R

class MemoryInfoView @JvmOverloads constructor(context: Context, attrs: AttributeSet ?= null, defStyle: Int = 0):
    FrameLayout(context, attrs, defStyle){

    private lateinit var memoryInfoText: TextView
    /**
     * Starts true, so the first tap calls setWriteControl and the second calls clearWriteControl.
     */
    private var writeControlEnabled = true
    init {
        val rootView = View.inflate(context, R.layout.view_memory_info, this)
        memoryInfoText = rootView.findViewById(R.id.tvStorageMemoryInfo)
        rootView.setOnClickListener(object : OnClickListener{
            override fun onClick(view: View?) {
                // Shows the flag before it is flipped. The first tap therefore shows "control
                // true".
                ToastUtils.showToast(context, "control $writeControlEnabled")
                if (writeControlEnabled){
                    writeControlEnabled = false
                    // 500 * 1024 is passed as 512000.
                    FileDownloader.getImpl().setWriteControl(500 * 1024L)
                }else{
                    writeControlEnabled = true
                    FileDownloader.getImpl().clearWriteControl()
                }
            }

        })
    }

    /**
     * Computed only when the view is attached. The text does not refresh while the view stays on
     * screen.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val totalStorage = DeviceInfo.getTotalStorageSize()
        // Used space is total minus available. With a total of 64 and 16 available, 48 is shown as
        // used.
        val usedStorage = DeviceInfo.getTotalStorageSize() - DeviceInfo.getAvailableStorageSize()

        // The threshold is 500 * 1024 * 1024 = 524288000 bytes. Any smaller available size shows
        // the tip.
        if (DeviceInfo.getAvailableStorageSize() < 500 * 1024 * 1024L){
            findViewById<TextView>(R.id.tvNotEnoughMemoryTip).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.tvNotEnoughMemoryTip).visibility = View.GONE
        }

        val format = context.getString(R.string.formart_memory_info)
        // Used size fills the first placeholder and total size the second.
        val memoryInfo = java.lang.String.format(format, FileSizeFormatter.formatFileSize(usedStorage),
            FileSizeFormatter.formatFileSize(totalStorage))
        memoryInfoText.setText(memoryInfo)
    }

}
