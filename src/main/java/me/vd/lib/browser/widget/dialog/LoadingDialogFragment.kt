/*
 * content is the only state. setLoadingContent stores it and, if the view exists, writes it at
 * once, and onCreateView writes whatever was stored. Either call order therefore shows the latest
 * text.
 */
package me.vd.lib.browser.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import me.vd.lib.browser.R

/**
 * A small "please wait" dialog with a text. The text may be set before or after it is shown.
 */
class LoadingDialogFragment() : DialogFragment() {

    enum class LoadingStyle {
        STYLE_LOADING
    }

    private var content: String = ""

    constructor(activity: AppCompatActivity, style: LoadingStyle) : this()

    fun setLoadingContent(content: String) {
        this.content = content
        // view is null before onCreateView, so an early call only stores the text.
        view?.findViewById<TextView>(R.id.tv_loading_content)?.let { show(it) }
    }

    private fun show(textView: TextView) {
        textView.text = content
        // Empty text hides the line instead of leaving a blank gap.
        textView.visibility = if (content.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_loading, container, false)
        // Only the spinning progress bar shows; the image indicator stays hidden.
        view.findViewById<ImageView>(R.id.ivLoading).visibility = View.GONE
        view.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        show(view.findViewById(R.id.tv_loading_content))
        return view
    }
}
