/*
 * Shows an update dialog built from a VersionVo and keeps a process-wide flag that records whether
 * it is showing. showUpdateDialog feeds the version's texts to the dialog through a provider,
 * wires the cancel and confirm handlers, then shows the dialog and sets the flag. Confirming runs
 * the caller's listener and clears the flag. Cancelling a dialog that is neither forced nor marked
 * showDialog stores the current version code in MMKV as ignored.
 */
package net.veldedor.videodownloaderapp.update

import androidx.fragment.app.FragmentActivity

import me.dt.libbase.mmkv.MmkvManager

import net.veldedor.videodownloaderapp.model.vo.VersionVo
import net.veldedor.videodownloaderapp.widget.dialog.UpdateDialog
import net.veldedor.videodownloaderapp.widget.dialog.UpdateDialogProvider

object UpdateDialogManager {
    private var dialog: UpdateDialog? = null
    private var shown: Boolean = false

    fun clearShown() {
        shown = false
    }

    fun isShown(): Boolean {
        return shown
    }

    /**
     * The version counts as forced when forceVersionCode is above 9. A value of 10 gives true,
     * while 9 or null gives false, because null falls back to 0.
     */
    fun isForceVersion(vo: VersionVo): Boolean {
        return 9 < (vo.forceVersionCode ?: 0)
    }

    fun isCurVersionValid(vo: VersionVo): Boolean {
        return 9 < (vo.curVersionCode ?: 0)
    }

    private fun isForceUpdate(vo: VersionVo): Boolean {
        return isForceVersion(vo)
    }

    private fun isIgnorable(vo: VersionVo): Boolean {
        return isCurVersionValid(vo)
    }

    /**
     * Each call creates a new dialog and overwrites the stored reference, and the previous dialog
     * is not dismissed here.
     */
    fun showUpdateDialog(versionVo: VersionVo,activity:FragmentActivity,confirmListener:ConfirmListener?){
        dialog = UpdateDialog()
        dialog!!.updateInfo  =  object :UpdateDialogProvider{
            override fun subTitle(): String {
                return versionVo.dialogSubTitle?:""
            }

            // Returns false only when showDialog is off and the version is forced, for example
            // showDialog false with forceVersionCode 12.
            override fun isVisible(): Boolean {
                if (versionVo.showDialog){
                    return true
                }
                return !isForceUpdate(versionVo)
            }

            override fun icon(): String {
                return versionVo.dialogIcon?:""
            }

            override fun title(): String {
                return versionVo.dialogTitle?:""
            }

            override fun content(): String {
                return versionVo.dialogContent?:""
            }

            override fun buttonText(): String {
                return versionVo.buttonText?:""
            }

            override fun buttonTask(): String {
               return versionVo.buttonTask?:""
            }

        }
        dialog!!.listener = object : UpdateDialog.UpdateActionListener {
            override fun onUpdateCancelled() {
                // Cancelling a dialog that has showDialog set or a forced version stores nothing,
                // so the ignored version stays as it was.
                if (versionVo.showDialog || isForceUpdate(versionVo)) {
                    return
                }

                // 忽略版本
                if (isIgnorable(versionVo)) {
                    MmkvManager.getInstance().put("KEY_IGNORE_VERSION",versionVo.curVersionCode)
                }
            }

            override fun onUpdateConfirmed() {
                confirmListener?.onConfirm()
                clearShown()
            }
        }

        dialog!!.show(activity.supportFragmentManager,"updateDialog")
        // The flag stays true until a confirm or a call to clearShown, and dismissIgnoring leaves
        // it unchanged.
        shown = true

    }

    /** Closes the dialog, if one is showing, without storing the version as ignored. */
    fun dismissIgnoring() {
        dialog?.dismissAllowingStateLoss()
        dialog = null
    }

    interface ConfirmListener{
        fun onConfirm()
    }

}
