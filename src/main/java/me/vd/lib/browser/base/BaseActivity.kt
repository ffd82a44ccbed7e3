/*
 * Base for the browser's activities. On creation it reports a page view, and on attach it applies
 * the library locale to the base context. It provides a main-thread coroutine scope that is
 * cancelled on destroy, and it manages one reusable loading dialog.
 */
package me.vd.lib.browser.base

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import me.vd.lib.service.loader.ServiceLoader
import net.veldedor.videodownloaderapp.widget.dialog.LoadingDialog

abstract class BaseActivity : AppCompatActivity(), CoroutineScope {

    /**
     * CoroutineScope() adds a Job when none is given, which is what lets cancel() in onDestroy
     * stop every coroutine launched from this activity. These coroutines run on the main thread.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    private var loadingDialog: LoadingDialog? = null

    /**
     * Finishes the given activity on any click, keeping a strong reference to it.
     */
    class FinishOnClickListener(private val activity: BaseActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            activity.finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServiceLoader.load(IDataTracker::class.java)?.onPageView(javaClass.name)
        GLog.d("$javaClass onCreate")
    }

    override fun onDestroy() {
        // Cancelling before super.onDestroy stops pending coroutines before teardown, and the
        // scope cannot launch again afterwards.
        cancel()
        super.onDestroy()
        GLog.d("$localClassName onDestroy")
    }

    override fun attachBaseContext(newBase: Context) {
        var base: Context = newBase
        // AppConfig.instance.locale is applied only on API 26 and later; older versions keep the
        // system locale. The locale is read once, at attach time, so a language change shows only
        // in activities created afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val resources = base.resources
            val configuration = resources.configuration
            configuration.setLocale(AppConfig.instance.locale)
            base = base.createConfigurationContext(base.resources.configuration)
        }
        super.attachBaseContext(base)
    }

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext


    fun dismissLoadingDialog() {
        runOnUiThread {
            loadingDialog?.dismiss()
        }
    }

    /**
     * Creates the dialog on first use and reuses it after that. cancelable takes effect only on
     * that first call, while the message is updated on every call. Because the work is posted to
     * the UI thread, this may be called from any thread.
     */
    fun showLoadingDialog(content: String = "", cancelable: Boolean = true) {
        runOnUiThread {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog(this, LoadingDialog.LoadingStyle.STYLE_LOADING)
                loadingDialog?.setCancelable(cancelable)
            }
            loadingDialog?.setMessage(content)
            loadingDialog?.show()
        }
    }
}
