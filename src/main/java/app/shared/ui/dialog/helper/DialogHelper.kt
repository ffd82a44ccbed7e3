/*
 * Shows the app's simple alert dialogs and answers FeedbackDialog's result. Sent feedback gets a
 * thanks toast, and a failed send gets a warning dialog that show builds with the error text.
 */
package app.shared.ui.dialog.helper

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import net.shared.util.ToastUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.widget.dialog.FeedbackDialog
import kotlin.jvm.internal.Ref

class DialogHelper {

    companion object {

        /** A message dialog with an OK button; nothing when the activity is gone. */
        fun show(activity: AppCompatActivity?, title: String, message: String) {
            // A finishing or missing activity can no longer host a window, so the dialog is
            // skipped instead.
            if (activity == null || activity.isFinishing) return
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show()
        }

        /** Thanks the user when feedback is sent; shows the error when it is not. */
        class FeedbackCallbackImpl(
            private val activityRef: Ref.ObjectRef<AppCompatActivity>,
            private val context: Context
        ) : FeedbackDialog.FeedbackCallback {

            override fun onFeedbackSuccess() {
                ToastUtils.showToast(context, context.getString(R.string.tip_thanks_for_your_feedback))
            }

            override fun onFeedbackError(msg: String) {
                // The activity is read from the ref when the error arrives, so a null element at
                // that moment just drops the dialog in show.
                show(activityRef.element, context.getString(R.string.title_dialog_warning), msg)
            }
        }
    }
}
