/*
 * Shows a feedback form where the user enters an email and a message, then submits them to the
 * server. Sending goes through sendFeedback, which checks the email format, a non-blank message
 * and a five-minute cooldown kept in shared preferences before posting. The request runs on
 * Dispatchers.IO, and its outcome is handled on the main thread. A successful submission records
 * the send time, which drives the cooldown for later attempts, and shows a success overlay whose
 * button closes the screen. A failure shows a toast with either the server's message or the
 * exception's message.
 */
package net.veldedor.videodownloaderapp.setting.feedback

import android.content.Intent
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.activity_feedback.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.log.glog.GLog
import net.shared.common.util.RegexUtils
import net.shared.util.ToastUtils
import net.shared.util.KeyboardUtils
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.base.BaseActivity
import net.veldedor.videodownloaderapp.model.BaseResponse
import net.veldedor.videodownloaderapp.model.vo.request.RequestFeedback
import net.veldedor.videodownloaderapp.network.ApiClient
import net.veldedor.videodownloaderapp.other.AnalyticsHelper
import net.veldedor.videodownloaderapp.util.RsaEncryptor

class FeedbackActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        tv_title.setText(R.string.title_feedback)
        btn_title_menu.visibility = View.GONE
        iv_menu.visibility = View.VISIBLE
        iv_menu.setImageResource(R.mipmap.icon_feedback_send)
        iv_menu.setOnClickListener {
            sendFeedback(this@FeedbackActivity)
        }
        iv_back.setOnClickListener {
            finish()
        }
        // The address is checked only when the field loses focus. The text turns color_FB4E20 if
        // the address is invalid and back to color_333333 if it is valid.
        et_email.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                et_email.setTextColor(ContextCompat.getColor(this, if (checkEmail(this)) R.color.color_333333 else R.color.color_FB4E20))
            }
        }
    }

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }

        /**
         * Delegates to the private isEmailValid so that companion code can reuse the same check.
         */
        fun checkEmail(activity: FeedbackActivity) = activity.isEmailValid()

        /**
         * The checks run in order: email, content, then cooldown. The first one that fails shows a
         * dialog and returns, so nothing is reported or sent.
         */
        fun sendFeedback(activity: FeedbackActivity) {
            if (activity.isEmailValid().not()) {
                activity.showDialog(activity.getString(R.string.feedback_error_email_format_title), activity.getString(R.string.feedback_error_email_content))
                return
            }
            // Because of trim, a message made only of whitespace counts as empty.
            if (activity.et_content.text.trim().isEmpty()) {
                activity.showDialog(activity.getString(R.string.feedback_error_content_null_title), "")
                return
            }
            val sp = activity.getSharedPreferences("sp_file", Context.MODE_PRIVATE)
            val time = sp.getLong("KEY_FEEDBACK_TIME", 0)
            // 300000 ms is five minutes. For example, a send at t=1,000,000 blocks attempts up to
            // and including t=1,300,000. A missing key reads as 0, so the first send is never
            // blocked.
            if (time + 300000 >= System.currentTimeMillis()) {
                activity.showDialog(activity.getString(R.string.feedback_error_time_limit_title), activity.getString(R.string.feedback_error_time_limit_content))
                return
            }

            // Analytics is reported before the network call, so it fires even if the submission
            // later fails.
            AnalyticsHelper.reportFeedBackNormalInfo(activity.et_email.text.toString(), System.currentTimeMillis(), activity.et_content.text.toString())
            //send feedback
            activity.launch(Dispatchers.IO) {
                var errorMsg = ""
                // Any exception from the RsaEncryptor call on the email, from building the body or
                // from the call itself becomes a null result. Its message is kept in errorMsg.
                val result: BaseResponse<Any>? = try {
                    val email = RsaEncryptor.encryptRsa(activity.et_email.text.toString(), "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCcC9o4F0ju4CdvSZWZk9BeCp4meyNjuknVPXo_NRWQ9CweeUyBlou52Lv8S2ckoeqlbYJzX-8NAkTXP15rWegYr0jlt493cBthWfuT0UmX6X2Gc5qr_TFd23yckR8aSNYRGhW0UiJSNIDWOndvxVRyjhhpov-YQtaI7_K1bC8nPQIDAQAB")
                    val body = RequestFeedback().apply {
                        this.content = activity.et_content.text.toString()
                        this.email = email
                    }.requestBody
                    ApiClient.getCoroutineApi().submitFeedback(body).await()
                } catch (e: Exception) {
                    errorMsg = e.message.toString()
                    GLog.d("feed back error = ${e.message}")
                    null
                }
                //result
                withContext(Dispatchers.Main) {
                    // A null result means an exception was caught. A non-null unsuccessful result
                    // carries the server's msg, which is shown instead.
                    if (result == null || !result.isSuccess) {
                        ToastUtils.showToast(MyApplication.getInstance(), if (result != null) result.msg else errorMsg)
                    } else {
                        // The timestamp is written only after a success, so failed attempts do not
                        // start the cooldown.
                        val context: Context? = MyApplication.getInstance()
                        if (context != null) {
                            val sp = context.getSharedPreferences("sp_file", Context.MODE_PRIVATE)
                            val editor = sp.edit()
                            editor.putLong("KEY_FEEDBACK_TIME", System.currentTimeMillis()).apply()
                        }
                        showSuccess(activity)
                    }
                }
            }
        }

        /**
         * The empty click listener on inc_success consumes taps so the form underneath cannot be
         * used. Hiding iv_menu removes the send button.
         */
        private fun showSuccess(activity: FeedbackActivity) {
            KeyboardUtils.hideKeyboard(activity.et_email)
            activity.inc_success.visibility = View.VISIBLE
            activity.iv_menu.visibility = View.GONE
            activity.inc_success.setOnClickListener {}
            activity.btn_ok.setOnClickListener {
                activity.finish()
            }
        }
    }

    private fun isEmailValid() = RegexUtils.isEmail(et_email.text.toString())

    /**
     * The single OK button only dismisses the dialog. A blank-content error passes an empty
     * message here.
     */
    private fun showDialog(title: String, message: String) {
        androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogButtonAppearance)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog?.dismiss()
                }
                .create()
                .show()
    }
}
