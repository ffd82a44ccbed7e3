/*
 * Base for the app's dialogs: subclasses supply the content view and may override hooks for
 * height, gravity, animations, outside-touch and back-key behavior. onCreateDialog reads these
 * hooks while building a titleless, full-width Dialog with a transparent background. A shown flag
 * blocks repeated show calls until dismiss or onDetach clears it. The built dialog is cached and
 * rebuilt on each onCreateDialog unless recreateDialog is false.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window

import androidx.annotation.StyleRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import net.veldedor.videodownloaderapp.R

/**
 * 使用该基类实现Activity中DialogFragment的显示
 *
 */
abstract class BaseFragmentDialog : DialogFragment() {
    /**
     * Cached dialog, returned again by onCreateDialog when recreateDialog is false.
     */
    private var dialog: Dialog? = null
    private var shown = false
    
    /**
     * 为true时，每次onCreateDialog都会重新构建dialog及其内容，
     * 为false时，复用已创建的dialog
     *
     * @see .createContentView
     */
    var recreateDialog = true
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Makes the fragment display its content through the Dialog returned from onCreateDialog.
        showsDialog = true
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // createContentView runs on every call, even when the cached dialog is returned and this
        // view is not attached to it.
        val contentView = createContentView()
        if (recreateDialog || dialog == null) {
            dialog = Dialog(context, R.style.DefaultFragmentDialog)
            dialog!!.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog!!.setContentView(contentView)
            dialog!!.setCanceledOnTouchOutside(isCanceledOnTouchOutside())
            dialog!!.setOnKeyListener(keyListener)
            dialog!!.window!!.run {
                val params = attributes
                params.gravity = getGravity()
                params.width = ViewGroup.LayoutParams.MATCH_PARENT
                params.height = getDialogHeight()
                attributes = params
                // -1 means no override, so the animations from the DefaultFragmentDialog style
                // stay in place.
                if (getWindowAnimations() != -1) {
                    attributes.windowAnimations = getWindowAnimations()
                }
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
        return dialog!!
    }
    
    /**
     * 重载该方法，用于创建弹窗的内容View
     */
    abstract fun createContentView(): View
    
    open fun isCanceledOnTouchOutside(): Boolean {
        return true
    }
    
    /**
     * 重写该方法以设置dialog的高度, 默认为wrap_content
     * @see .createContentView
     */
    open fun getDialogHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }
    
    /**
     * 重写该方法以自定义Dialog的动画
     */
    @StyleRes
    open fun getWindowAnimations(): Int {
        return -1
    }
    
    /**
     * 重写该方法以自定义Dialog的位置
     */
    open fun getGravity(): Int {
        return Gravity.CENTER
    }
    
    override fun show(manager: FragmentManager, tag: String?) {
        // Stops a second show from adding the fragment again while it is already showing.
        if (shown) {
            return
        }
        super.show(manager, tag)
        shown = true
    }
    
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        if (shown) {
            // Returns 0 without committing when already shown; this overload does not set the flag
            // itself.
            return 0
        }
        return super.show(transaction, tag)
    }
    
    override fun dismiss() {
        super.dismiss()
        shown = false
    }
    
    /**
     * Clears the flag when the fragment goes away without dismiss, so a later show still works.
     */
    override fun onDetach() {
        super.onDetach()
        shown = false
    }
    
    open fun shouldDismissOnBack(): Boolean {
        return true
    }
    
    private val keyListener = DialogInterface.OnKeyListener { _, keyCode, _ ->
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (shouldDismissOnBack()) {
                dismiss()
            }
            true
        } else {
            false
        }
    }
    
}
