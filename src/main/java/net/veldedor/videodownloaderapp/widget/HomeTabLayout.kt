/*
 * Drives a three-tab bottom bar for home, search and file. A tap on a tab group logs a tracker
 * event, maps the group to an index and passes it to selectTab. selectTab recolors the labels and
 * swaps the icons, then tells tabChangeListener. selectTab can also be called directly, for
 * example to set the first tab. It does not compare against the current tab, so selecting the same
 * tab again still fires the listener.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import me.vd.lib.log.api.IDataTracker
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.util.ServiceLocator

class HomeTabLayout @JvmOverloads constructor(context: Context, attr:AttributeSet?=null, attrDef:Int = 0):
    FrameLayout(context, attr, attrDef){
    /**
     * The six lateinit views are assigned in init. updateTabColors assumes they exist, which holds
     * once construction finishes.
     */
    private lateinit var homeIcon:ImageView
    private lateinit var fileIcon:ImageView
    private lateinit var searchIcon:ImageView
    private lateinit var homeName:TextView
    private lateinit var fileName:TextView
    private lateinit var searchName:TextView
   var tabChangeListener:TabChangeListener? = null

   private val tabClickListener = object : View.OnClickListener{
       override fun onClick(view: View?) {
           // Stays 3 if the id matches none of the three groups. updateTabColors has no branch for
           // 3, so the colors stay the same while the listener still receives 3.
           var index = 3
           when(view?.id){
              R.id.vgHome->{
                  // The tracker is fetched on every click. If ServiceLocator returns null, nothing
                  // is logged, but the tab still switches.
                  ServiceLocator.get(IDataTracker::class.java)?.logEvent("click_home_tab", null)
                  index = 0
              }
               R.id.vgSearch->{
                   ServiceLocator.get(IDataTracker::class.java)?.logEvent("click_search_tab", null)
                   index = 1
               }
               R.id.vgFile->{
                   ServiceLocator.get(IDataTracker::class.java)?.logEvent("click_file_tab", null)
                   index = 2
               }
           }
            selectTab(index)
       }

   }

    init {
        val rootView = View.inflate(context, R.layout.view_home_tab_layout, this)
        homeIcon = rootView.findViewById(R.id.ivHomeIcon)
        fileIcon = rootView.findViewById(R.id.ivFileIcon)
        searchIcon = rootView.findViewById(R.id.ivSearchIcon)
        homeName = rootView.findViewById(R.id.tvHomeName)
        fileName = rootView.findViewById(R.id.tvFileName)
        searchName = rootView.findViewById(R.id.tvSearchName)
        rootView.findViewById<ViewGroup>(R.id.vgHome).setOnClickListener(tabClickListener)
        rootView.findViewById<ViewGroup>(R.id.vgFile).setOnClickListener(tabClickListener)
        rootView.findViewById<ViewGroup>(R.id.vgSearch).setOnClickListener(tabClickListener)
    }

    /**
     * Colors change before the listener is told. Programmatic calls notify the listener exactly as
     * taps do.
     */
    fun selectTab(index:Int){
        updateTabColors(index)
        tabChangeListener?.onTabChanged(index)
    }

    /**
     * Both colors are resolved from resources on each call, so nothing is cached between
     * selections.
     */
    private fun updateTabColors(index:Int){
        val selectedColor = ContextCompat.getColor(context, R.color.color_selected_tab)
        val normalColor = ContextCompat.getColor(context, R.color.color_999999)
        // Index order is 0 home, 1 search, 2 file, which differs from the order of the views in
        // init. Each branch sets every label and icon, so no earlier state leaks through.
        when(index){
            0->{
                homeName.setTextColor(selectedColor)
                fileName.setTextColor(normalColor)
                searchName.setTextColor(normalColor)
                fileIcon.setImageResource(R.mipmap.icon_tab_file_unselect)
                homeIcon.setImageResource(R.mipmap.icon_tab_home)
                searchIcon.setImageResource(R.mipmap.icon_tab_search_unselect)

            }
            1->{
                homeName.setTextColor(normalColor)
                fileName.setTextColor(normalColor)
                searchName.setTextColor(selectedColor)
                fileIcon.setImageResource(R.mipmap.icon_tab_file_unselect)
                homeIcon.setImageResource(R.mipmap.icon_tab_home_unselect)
                searchIcon.setImageResource(R.mipmap.icon_tab_search)

            }
            2->{
                homeName.setTextColor(normalColor)
                fileName.setTextColor(selectedColor)
                searchName.setTextColor(normalColor)
                fileIcon.setImageResource(R.mipmap.icon_tab_file)
                homeIcon.setImageResource(R.mipmap.icon_tab_home_unselect)
                searchIcon.setImageResource(R.mipmap.icon_tab_search_unselect)
            }
        }
    }

    /**
     * Receives 0 to 2 from taps, 3 from an unknown id, or whatever value a caller passes to
     * selectTab.
     */
    interface TabChangeListener{
        fun onTabChanged(index:Int)
    }
}
