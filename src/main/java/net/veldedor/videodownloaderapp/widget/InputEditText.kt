/*
 * Wraps an EditText and a clear icon in one view. The icon shows only while the text has
 * non-whitespace content, and tapping it empties the field. Until the first edit, the icon keeps
 * whatever visibility the inflated layout gives it.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import net.veldedor.videodownloaderapp.R

class InputEditText @JvmOverloads constructor(context: Context, attrs:AttributeSet?=null, attrDef:Int = 0):
    FrameLayout(context, attrs,attrDef){
        private lateinit var editText:EditText
        private lateinit var clearIcon:ImageView
        init {
            val rootView = View.inflate(context, R.layout.view_input_edittext, this)
            editText = rootView.findViewById(R.id.etInput)
            clearIcon = rootView.findViewById(R.id.ivClose)
            clearIcon.setOnClickListener(object :OnClickListener{
                override fun onClick(view: View?) {
                    // Clearing with setText triggers afterTextChanged, which then hides the icon.
                    editText.setText("")
                }
            })

            editText.addTextChangedListener(object :TextWatcher{
                override fun afterTextChanged(s: Editable?) {
                    // Whitespace-only text counts as blank, so "  " hides the icon.
                    if (!s.toString().isBlank()){
                        clearIcon.visibility = VISIBLE
                    }else{
                        clearIcon.visibility = GONE
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })
        }

    /**
     * Trimmed on read, so " a b " returns "a b", and whitespace-only input returns an empty
     * string.
     */
    val text: String
        get() = editText.text.toString().trim()

    fun setText(text:String){
        editText.setText(text)
    }

    /**
     * The listener replaces any earlier one, since the EditText keeps a single editor-action
     * listener.
     */
    fun setActionSearchListener(listener:TextView.OnEditorActionListener){
        editText.setOnEditorActionListener(listener)
    }

    fun focusInput(){
        editText.requestFocus()
    }
}
