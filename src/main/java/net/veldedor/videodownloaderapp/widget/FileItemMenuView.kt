/*
 * Shows the per-item menu of a media row as a strip of icons: close, download control, more and a
 * checkbox. setOperationState stores a numeric state, then picks which icons are visible and which
 * image the download control uses. Clicks are routed by view id, either to MenuListener with the
 * current mediaModel or to a check toggle reported through OnCheckStateChangeListener.
 * showCheckMode and showNormalMode switch the strip between selection and normal use.
 * showNormalMode does not bring back the close or download icons; only a later setOperationState
 * does.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.DownloadTaskLookup
import net.veldedor.videodownloaderapp.model.file.MediaModel

class FileItemMenuView @JvmOverloads constructor(context: Context, attrs: AttributeSet ?= null, defStyleAttr:Int = 0):
    FrameLayout(context, attrs, defStyleAttr){
    private var closeIcon:ImageView? = null
    private var downloadControlIcon:ImageView? = null
    private var moreIcon:ImageView? = null
    var checkboxIcon:ImageView?= null
    var menuListener:MenuListener ?= null
    /**
     * Stays null until setOperationState runs. While it is null or 4, clicks on the download
     * control reach no listener.
     */
    private var operationState:Int?=null
    /**
     * Handed to every listener callback exactly as it is, so callbacks can receive null.
     */
    var mediaModel:MediaModel? = null
    var checked:Boolean = false
    /**
     * Read only when setOperationState(4) runs. Set it before that call, or the more icon keeps
     * its old visibility.
     */
    var hiddenFileMore:Boolean = false
    var onCheckStateChangeListener:OnCheckStateChangeListener?=null

    private val clickListener:OnClickListener = object :OnClickListener{
        override fun onClick(view: View) {

            when(view.id){
                // The status is looked up again for each comparison. A null mediaModel gives null,
                // which matches none of the four values, so the item toggles.
                R.id.iv_checkbox->{
                    // items in states 0 to 3 cannot be checked
                    if (mediaModel?.let { DownloadTaskLookup.getDownloadStatus(it) } == 1
                        || mediaModel?.let { DownloadTaskLookup.getDownloadStatus(it) } == 0
                        || mediaModel?.let { DownloadTaskLookup.getDownloadStatus(it) } == 2
                        || mediaModel?.let { DownloadTaskLookup.getDownloadStatus(it) } == 3){
                        ToastUtils.showToast(context,context.getString(R.string.can_not_oprate_file))
                    }else{
                        // The flag flips before the listener runs, so onCheckStateChanged receives
                        // the new value. For example, unchecked becomes true.
                        updateCheckedIcon(!checked)
                        onCheckStateChangeListener?.let {
                            checkboxIcon!!
                            it.onCheckStateChanged(mediaModel, checked)
                        }
                    }
                }
                R.id.ivMenuClose->{
                    menuListener?.onCloseClick(mediaModel)
                }
                R.id.ivMenuMore->{
                    menuListener?.onMoreClick(view, mediaModel)
                }
                R.id.ivMenuDownloadControl->{
                    // Mirrors updateDownloadIcon: the icon that is showing decides the callback.
                    // Stop appears for 0 and 1, download for 2 and 3, restart for 5.
                    when(operationState){
                        2,
                        3 ->{
                         menuListener?.onDownloadClick(mediaModel)
                        }
                        0 ,
                            1 ->{
                            menuListener?.onStopClick(mediaModel)
                        }
                        5 ->{
                            menuListener?.onRestartClick(mediaModel)
                        }
                    }
                }
            }
        }

    }

    init {
        // Inflating with this as the root attaches the layout to this view. The findViewById
        // lookups below search that attached tree.
        val rootView = View.inflate(context, R.layout.view_file_item_menu, this)
        closeIcon = rootView.findViewById(R.id.ivMenuClose)
        downloadControlIcon = rootView.findViewById(R.id.ivMenuDownloadControl)
        moreIcon = rootView.findViewById(R.id.ivMenuMore)
        checkboxIcon = rootView.findViewById(R.id.iv_checkbox)
        downloadControlIcon?.setOnClickListener(clickListener)
        closeIcon?.setOnClickListener(clickListener)
        moreIcon?.setOnClickListener(clickListener)
        checkboxIcon?.setOnClickListener(clickListener)
    }

    /**
     * Sets the visibility first, then the image. Neither step touches the checkbox.
     */
    fun setOperationState(newState:Int){
        operationState = newState
        updateVisibility(newState)
        updateDownloadIcon(newState)
    }

    // states 0 and 1 show the stop icon, 2 and 3 the download icon, 5 the restart icon
    private fun updateDownloadIcon(operationState: Int) {
        when(operationState){
            0,
                1->downloadControlIcon?.setImageResource(R.mipmap.icon_menu_stop)
            2,
                3->downloadControlIcon?.setImageResource(R.mipmap.icon_menu_download)
            5->downloadControlIcon?.setImageResource(R.mipmap.icon_menu_restart)
        }
    }

    /**
     * Any value outside 0 to 5, such as 6, leaves all three icons as they were.
     */
    private fun updateVisibility(operationState:Int){
        when(operationState){
            4->{
                if (hiddenFileMore)
                    moreIcon?.visibility = View.GONE
                else
                    moreIcon?.visibility = View.VISIBLE
                closeIcon?.visibility = View.GONE
                downloadControlIcon?.visibility = View.GONE
            }
            0, 1, 2, 3, 5 -> {
                moreIcon?.visibility = View.GONE
                closeIcon?.visibility = View.VISIBLE
                downloadControlIcon?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only updates the flag and the image and never calls onCheckStateChangeListener. Only a
     * checkbox click reports a change.
     */
    fun updateCheckedIcon(checked:Boolean){
        this.checked = checked
        checkboxIcon!!.setImageResource(if (this.checked) R.mipmap.icon_checked else R.mipmap.icon_uncheck)
    }

    /**
     * Shows the more icon regardless of hiddenFileMore or the stored state. Close and download
     * control stay hidden until setOperationState runs.
     */
    fun showNormalMode(){
        moreIcon?.visibility=View.VISIBLE
        checkboxIcon?.visibility=View.GONE
    }

    /**
     * Hides all three action icons, then sets the checkbox image without notifying any listener.
     */
    fun showCheckMode(checked:Boolean){
        downloadControlIcon?.visibility=View.GONE
        closeIcon?.visibility=View.GONE
        moreIcon?.visibility=View.GONE
        checkboxIcon?.visibility=View.VISIBLE
        updateCheckedIcon(checked)
    }

    interface MenuListener{
        fun onStopClick(mediaModel: MediaModel?)
        fun onDownloadClick(mediaModel: MediaModel?)
        fun onMoreClick(view: View, mediaModel: MediaModel?)
        fun onRestartClick(mediaModel: MediaModel?)
        fun onCloseClick(mediaModel: MediaModel?)
    }

    interface OnCheckStateChangeListener{
        fun onCheckStateChanged(media:MediaModel?,checked:Boolean)
    }
}
