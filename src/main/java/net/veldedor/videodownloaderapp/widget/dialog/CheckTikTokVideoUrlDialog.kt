/*
 * Shows a dialog with a message text, a download text and a close icon, all inflated from one
 * layout. The caller must set content and clickListener before the view is created, because
 * createContentView reads them only at that point; a null content leaves the message blank.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import net.veldedor.videodownloaderapp.R

class CheckTikTokVideoUrlDialog : BaseFragmentDialog() {
    var content: String? = null
    var clickListener: View.OnClickListener? = null

    override fun createContentView(): View {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_find_tiktok_video_url, null)
        // Both the download text and the close icon get the same listener, so the listener has to
        // tell them apart by the clicked view.
        dialogView.findViewById<TextView>(R.id.tv_download).setOnClickListener(clickListener)
        dialogView.findViewById<ImageView>(R.id.iv_close).setOnClickListener(clickListener)
        val tvContent: TextView = dialogView.findViewById(R.id.tv_content)
        tvContent.text = content
        return dialogView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
