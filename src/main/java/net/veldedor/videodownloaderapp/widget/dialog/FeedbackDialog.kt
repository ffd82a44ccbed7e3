/*
 * A bottom sheet that lets the user report a website the app could not handle. Tapping the
 * feedback button logs the site to two analytics channels, builds a request holding the URL and an
 * encrypted contact address, shows a LoadingDialog and submits the request on a background
 * coroutine. Any click, the close icon included, dismisses the sheet at once. The result therefore
 * arrives after the sheet is gone and is passed on through the callback field, which the host must
 * set before showing it.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.flurry.android.FlurryAgent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.shared.util.DensityUtils
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.model.BaseResponse
import net.veldedor.videodownloaderapp.model.vo.request.RequestFeedback
import net.veldedor.videodownloaderapp.network.ApiClient
import net.veldedor.videodownloaderapp.other.AnalyticsHelper
import net.veldedor.videodownloaderapp.util.RsaEncryptor
import net.veldedor.videodownloaderapp.util.ServiceLocator

class FeedbackDialog(private val url: String, mContext: Context) : BottomFragmentDialog(),
    View.OnClickListener {
    private val mContext: Context = mContext

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btnFeedback -> {
                val params: MutableMap<String, String> = mutableMapOf()
                params["website"] = url
                ServiceLocator.findService(IDataTracker::class.java)
                    ?.logEvent("web_feedback", params)
                val requestFeedback = RequestFeedback().apply {
                    setContent(url)
                    // the feedback address is sent RSA-encrypted with the server's public key
                    setEmail(
                        RsaEncryptor.encryptRsa(
                            "feedback@mail.example",
                            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCcC9o4F0ju4CdvSZWZk9BeCp4meyNjuknVPXo_NRWQ9CweeUyBlou52Lv8S2ckoeqlbYJzX-8NAkTXP15rWegYr0jlt493cBthWfuT0UmX6X2Gc5qr_TFd23yckR8aSNYRGhW0UiJSNIDWOndvxVRyjhhpov-YQtaI7_K1bC8nPQIDAQAB"
                        )
                    )
                }
                // The loading dialog is built from the fragment's context before dismiss() runs,
                // so it stays on screen after the sheet closes, and only sendFeedback dismisses
                // it.
                val loadingDialog = LoadingDialog(context!!)
                loadingDialog.show()

                FlurryAgent.logEvent(
                    "EVENT_FEEDBACK_CANNOT_CHECK_VIDEO_WEBSITE",
                    AnalyticsHelper.createParams().apply {
                        put("website", url)
                    }
                )
                GlobalScope.launch(Dispatchers.IO) {
                    sendFeedback(requestFeedback, loadingDialog)
                }
            }
        }
        dismiss()
    }

    /**
     * Waits for the submit call and turns any thrown exception into its message. It then switches
     * to the main thread to close the loading dialog and report to the callback; with a null
     * callback the result is dropped.
     */
    private suspend fun sendFeedback(
        requestFeedback: RequestFeedback,
        loadingDialog: LoadingDialog,
    ) {
        var response: BaseResponse<Any>? = null
        var errorMsg = ""
        try {
            response = ApiClient.getCoroutineApi().submitFeedback(requestFeedback.requestBody).await()
        } catch (e: Exception) {
            errorMsg = e.message.toString()
            GLog.d("feed back error = ${e.message}")
        }
        withContext(
            Dispatchers.Main
        ) {
            loadingDialog.dismiss()
            // A thrown call leaves response null, so success needs both a completed call and
            // isSuccess(). If the server replies with a failure whose msg is null, no exception
            // was caught, so the error passed on is an empty string.
            if (response?.isSuccess() == true) {
                callback?.onFeedbackSuccess()
            } else {
                callback?.onFeedbackError(response?.msg ?: errorMsg)
            }
        }
    }

    override fun getDialogHeight(): Int {
        return DensityUtils.dp2px(context, 163f)
    }

    override fun createContentView(): View {
        val view: View = LayoutInflater.from(context).inflate(R.layout.dialog_feedback, null)
        view.findViewById<View>(R.id.btnFeedback).setOnClickListener(this)
        view.findViewById<View>(R.id.ivClose).setOnClickListener(this)
        return view
    }

    var callback: FeedbackCallback? = null

    override fun onDestroyView() {
        super.onDestroyView()
    }


    interface FeedbackCallback {
        fun onFeedbackSuccess()
        fun onFeedbackError(msg: String)
    }
}
