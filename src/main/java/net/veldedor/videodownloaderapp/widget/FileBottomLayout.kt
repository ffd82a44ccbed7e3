/*
 * Builds a horizontal bottom bar of move, share and delete entries, inflated from a layout, with
 * labels, icons and visibility taken from styleable attributes. Share and delete clicks go to the
 * OnItemClickListener most recently passed to setOnItemClickListener, and do nothing while it is
 * null. OnItemClickListenerAdapter lets a caller override only the callbacks it needs.
 * setBottomMargin changes the margin in the layout params this view has already been given.
 */
package net.veldedor.videodownloaderapp.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import net.veldedor.videodownloaderapp.R

class FileBottomLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Nullable, so clicks are ignored before a listener is set or after it is cleared with null.
     */
    private var listener: OnItemClickListener? = null

    init {
        orientation = LinearLayout.HORIZONTAL
        // Attaches the inflated views to this layout, so the findViewById lookups below search
        // those children.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_bottom_fun, this, true)
        // Move has no callback in OnItemClickListener
        findViewById<LinearLayout>(R.id.ll_move_file).setOnClickListener {
            listener
        }
        findViewById<LinearLayout>(R.id.ll_share).setOnClickListener {
            listener?.onShare()
        }
        findViewById<LinearLayout>(R.id.ll_delete).setOnClickListener {
            listener?.onDelete()
        }
        // Without attrs, as when built from code, the inflated layout's own texts, icons and
        // visibility stay as they are.
        if (null != attrs) {

            val attributes = context.obtainStyledAttributes(
                attrs,
                R.styleable.LibFileManagerFileBottomLayout
            )
            // A missing string sets empty text, a missing icon falls back to the mipmaps below, and
            // a missing show flag means visible.
            val moveFileTxt = attributes.getString(R.styleable.LibFileManagerFileBottomLayout_fbMoveText)
            val shareTxt = attributes.getString(R.styleable.LibFileManagerFileBottomLayout_fbShareText)
            val deleteTxt = attributes.getString(R.styleable.LibFileManagerFileBottomLayout_fbDeleteText)
            val moveFileIcon = attributes.getDrawable(R.styleable.LibFileManagerFileBottomLayout_fbMoveIcon)
            val shareIcon = attributes.getDrawable(R.styleable.LibFileManagerFileBottomLayout_fbShareIcon)
            val deleteIcon = attributes.getDrawable(R.styleable.LibFileManagerFileBottomLayout_fbDeleteIcon)
            val moveFileShow = attributes.getBoolean(R.styleable.LibFileManagerFileBottomLayout_fbMoveShow, true)
            val shareShow = attributes.getBoolean(R.styleable.LibFileManagerFileBottomLayout_fbShareShow, true)
            val deleteShow = attributes.getBoolean(R.styleable.LibFileManagerFileBottomLayout_fbDeleteShow, true)
            findViewById<TextView>(R.id.tv_move_file).setText(moveFileTxt)
            findViewById<TextView>(R.id.tv_share).setText(shareTxt)
            findViewById<TextView>(R.id.tv_delete).setText(deleteTxt)
            // Icons are set as the ImageView background rather than its image source. Each one
            // falls back to a fixed mipmap when its attribute is absent.
            findViewById<ImageView>(R.id.img_move_file).background = moveFileIcon ?: ContextCompat.getDrawable(
                context,
                R.mipmap.icon_lock
            )
            findViewById<ImageView>(R.id.img_share).background = shareIcon ?: ContextCompat.getDrawable(
                context,
                R.mipmap.icon_share
            )
            findViewById<ImageView>(R.id.img_delete).background = deleteIcon ?: ContextCompat.getDrawable(
                context,
                R.mipmap.icon_delete
            )
            // Hiding uses GONE, so a hidden entry takes no space in the row.
            if (!moveFileShow) {
                findViewById<LinearLayout>(R.id.ll_move_file).visibility = View.GONE
            }

            if (!shareShow) {
                findViewById<LinearLayout>(R.id.ll_share).visibility = View.GONE
            }

            if (!deleteShow) {
                findViewById<LinearLayout>(R.id.ll_delete).visibility = View.GONE
            }
        }
    }

    fun setBottomMargin(bottomMargin: Int) {
        // The cast is to LinearLayout's nested LayoutParams, so this must be called after the view
        // has layout params of that type; with none or another type, the cast throws.
        val linearParams = layoutParams as LayoutParams
        linearParams.bottomMargin = bottomMargin
        invalidate()
    }

    /** 提供点击事件方法  */
    interface OnItemClickListener {
        fun onShare()
        fun onDelete()
    }

    /**
     * Replaces any earlier listener, because only one is held at a time.
     */
    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    /**
     * Empty defaults, so a subclass overrides only onShare or onDelete.
     */
    abstract class OnItemClickListenerAdapter : OnItemClickListener {
        override fun onShare() {}
        override fun onDelete() {}
    }
}
