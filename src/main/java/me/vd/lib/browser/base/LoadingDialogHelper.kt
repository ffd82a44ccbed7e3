/*
 * Shows and dismisses one loading dialog fragment per activity, found by a fixed fragment tag.
 * Both calls post to the UI thread, so they can be made from any thread. The helper object offers
 * the same two calls for callers that pass the activity explicitly.
 */
package me.vd.lib.browser.base

import androidx.appcompat.app.AppCompatActivity
import me.vd.lib.browser.widget.dialog.LoadingDialogFragment
import me.vd.lib.log.glog.GLog

fun AppCompatActivity.showLoadingDialogFragment(
    content: String = "",
    cancelable: Boolean = true
) {
    val activity = this
    this.runOnUiThread {
        var loadingDialog =
            activity.supportFragmentManager.findFragmentByTag("Loading_dialog_fragment_Tag")
        // A new fragment is made only when no fragment holds the tag. An existing one is reused
        // and shown again with the new content.
        if (loadingDialog == null) {
            loadingDialog =
                LoadingDialogFragment(
                    activity,
                    LoadingDialogFragment.LoadingStyle.STYLE_LOADING
                )
        }
        if (loadingDialog is LoadingDialogFragment) {
            loadingDialog.setLoadingContent(content)
            loadingDialog.show(
                activity.supportFragmentManager,
                "Loading_dialog_fragment_Tag"
            )
        } else {
            GLog.d("dump loading dialog fragment")
        }
    }
}


fun AppCompatActivity.dismissLoadingDialogFragment() {
    val activity = this
    this.runOnUiThread {
        val loadingDialog =
            activity.supportFragmentManager.findFragmentByTag("Loading_dialog_fragment_Tag")
        // Does nothing when no loading fragment is registered under the tag.
        if (loadingDialog is LoadingDialogFragment) {
            loadingDialog.dismiss()
        }
    }
}


/**
 * The two functions above for callers that name the helper: LoadingDialogHelper.x(activity, ...).
 */
object LoadingDialogHelper {
    fun showLoadingDialogFragment(activity: AppCompatActivity, content: String, cancelable: Boolean) {
        activity.showLoadingDialogFragment(content, cancelable)
    }

    fun dismissLoadingDialogFragment(activity: AppCompatActivity) {
        activity.dismissLoadingDialogFragment()
    }
}
