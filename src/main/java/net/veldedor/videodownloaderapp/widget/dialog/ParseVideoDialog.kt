/*
 * A bottom sheet that shows the text held in its text field, copied into the layout's text view
 * each time createContentView builds the view.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import net.veldedor.videodownloaderapp.R

class ParseVideoDialog: BottomFragmentDialog() {
    private lateinit var textView: TextView
    private var text: String = ""


    override fun createContentView(): View {

        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_parse_video, null)

        textView = view.findViewById(R.id.textView)
        textView.text = text
        return view
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

}
