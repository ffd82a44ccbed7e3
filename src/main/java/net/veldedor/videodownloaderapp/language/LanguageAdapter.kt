/*
 * Shows language codes as a checkable list and tracks one selected code. Each bind compares the
 * row's code with the adapter's selection, falling back to LanguageManager's current language
 * while nothing is selected, and fills both labels from LanguageManager's maps. A row click calls
 * setSelectedLanguage, which stores the code, notifies the listener and redraws all rows. Items
 * are typed Any, but each must be a String because bind casts it.
 */
package net.veldedor.videodownloaderapp.language

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import me.dt.libbase.base.view.recycler.EasyRecyclerAdapter
import me.dt.libbase.base.view.recycler.EasyViewHolder
import net.veldedor.videodownloaderapp.R

class LanguageAdapter(private val context: Context) :
    EasyRecyclerAdapter<Any>(null) {
    private var selectedLanguage: String? = null
    private var selectionListener: SelectionListener? = null

    override fun createItemView( parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.holder_language, parent, false)
    }

    override fun onBindData(holder: EasyViewHolder<*>,data: Any, position: Int) {
        var selected = this.selectedLanguage
        if (selected == null) {
            selected = LanguageManager.instance.getCurrentLanguage()
        }
        val language = data as String
        val selectCheck=holder.itemView.findViewById<CheckBox>(R.id.cb)
        selectCheck.isChecked = language == selected
        // Codes absent from the resource map leave this label unset.
        val resId = LanguageManager.getLanguageResId(language)
        if(resId!=null){
            holder.itemView.findViewById<TextView>(R.id.tv_language).setText(resId)
        }
        holder.itemView.findViewById<TextView>(R.id.tv_language_native).setText(LanguageManager.getLanguageName(language))

        holder.itemView.setOnClickListener (LanguageItemClickListener(this,language))
    }
    internal class LanguageItemClickListener(private val adapter:LanguageAdapter, private val language:String) : View.OnClickListener
    {
        override fun onClick(v: View?) {
            adapter.setSelectedLanguage(language)
        }
    }
    fun setSelectedLanguage(lang: String) {
        // Re-clicking the already checked row fails this check, so it calls no listener and
        // triggers no redraw.
        if (selectedLanguage != lang) {
            selectedLanguage = lang
            selectionListener?.onLanguageChanged()
            notifyDataSetChanged()
        }
    }

    fun setSelectionListener(listener: SelectionListener?) {
        this.selectionListener = listener
    }

    fun getSelectedLanguage(): String? {
        return selectedLanguage
    }

    fun interface SelectionListener {
        fun onLanguageChanged()
    }
}
