/*
 * Wraps an EditText with a clear icon that is shown only while the text is non-blank. Tapping the
 * icon passes the current text to CloseClickListener and then empties the field. Text changes
 * reach TextChangeListener only while the field has focus, so setText on an unfocused field sends
 * no notification.
 */
package me.vd.lib.browser.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import me.vd.lib.browser.R

class WebBrowserInputEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {
    private lateinit var etInput: EditText
    private lateinit var ivClose: ImageView
    /**
     * Receives the untrimmed text before the field is cleared.
     */
    var inputEditTextListener: CloseClickListener? = null
    var onTextChangeListener: TextChangeListener? = null

    init {
        val inflate = inflate(context, R.layout.lib_web_view_input_edittext, this)
        etInput = inflate.findViewById(R.id.etInput)
        ivClose = inflate.findViewById(R.id.ivClose)
        ivClose.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                inputEditTextListener?.let {
                    it.onCloseClick(etInput.text.toString())
                }
                // Clearing goes through the text watcher, which hides the icon and, if the field
                // is focused, reports "" to onTextChangeListener.
                etInput.setText("")
            }

        })
        etInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.toString().isNotBlank()) {
                    ivClose.visibility = View.VISIBLE
                } else {
                    ivClose.visibility = View.GONE
                }
                // The focus check stops text set by code from being reported as user input while
                // the field is unfocused.
                if (etInput.isFocused) {
                    onTextChangeListener?.onTextAfterChange(s.toString())
                }
            }

        })
    }

    /**
     * Returns the text trimmed, so "  abc " gives "abc", unlike the raw text passed to
     * onCloseClick.
     */
    fun getText(): String {
        return etInput.text.toString().trim()
    }

    fun setText(text: String?) {
        etInput.setText(text)
    }

    fun setActionSearchListener(listener: TextView.OnEditorActionListener?) {
        etInput.setOnEditorActionListener(listener)
    }

    fun requestEtinputFocus() {
        etInput.requestFocus()
    }

    interface CloseClickListener {
        fun onCloseClick(clearText: String)
    }

    interface TextChangeListener {
        fun onTextAfterChange(txt: String)
    }
}
