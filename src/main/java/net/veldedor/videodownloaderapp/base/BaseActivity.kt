/*
 * Gives every screen a coroutine scope on the main thread and a single analyzing dialog with a
 * timeout. onDestroy tears both down together with the screen's request group. The dialog
 * reference, the timeout runnable and the decor view's queue work as one: showing posts the
 * timeout and dismissing removes it, so at most one dialog and one pending timeout exist.
 */
package net.veldedor.videodownloaderapp.base

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.api.DisposableManager
import net.veldedor.videodownloaderapp.widget.dialog.AnalyzeDialog
import kotlin.coroutines.CoroutineContext

/**
 * Base of the app's screens: its own coroutine scope on the main thread, cancelled when the
 * screen is destroyed (with its server requests), and the "analyzing" dialog shown while a link is parsed.
 */
abstract class BaseActivity : AppCompatActivity(), CoroutineScope {

    /**
     * SupervisorJob keeps one failing child from cancelling the others in the scope.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override val coroutineContext: CoroutineContext
        get() = coroutineScope.coroutineContext

    private var analyzeDialog: AnalyzeDialog? = null
    /**
     * A single Runnable instance lets removeCallbacks find the pending timeout.
     */
    private val analyzeTimeout = Runnable { dismissAnalyzeDialog() }

    /** Shows the analyzing dialog; it closes by itself after [ANALYZE_TIMEOUT_MS] at the latest. */
    fun showAnalyzeDialogWithTimeout(message: String) {
        GLog.d("showAnalyzeDialog $message")
        // Showing a fragment dialog after the state is saved would throw, so the request is
        // dropped.
        if (isFinishing || supportFragmentManager.isStateSaved) return
        // Any earlier dialog and its timeout are cleared first.
        dismissAnalyzeDialog()
        analyzeDialog = AnalyzeDialog().also { it.show(supportFragmentManager, "analyzeDialog") }
        window.decorView.postDelayed(analyzeTimeout, ANALYZE_TIMEOUT_MS)
    }

    fun dismissAnalyzeDialog() {
        window.decorView.removeCallbacks(analyzeTimeout)
        // State-loss dismissal still works when the timeout fires after the state is saved.
        analyzeDialog?.dismissAllowingStateLoss()
        analyzeDialog = null
    }

    override fun onDestroy() {
        dismissAnalyzeDialog()
        // Requests are grouped under the string of the runtime class, so they must be added with
        // that same key to be disposed here.
        DisposableManager.dispose(javaClass.toString())
        // Launched coroutines are cancelled with the screen, before super.onDestroy.
        coroutineScope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ANALYZE_TIMEOUT_MS = 30_000L
    }
}
