/*
 * Helpers shared by the browser tests. waitUntil polls a condition while draining the main looper,
 * and offMain runs a block on a throwaway thread. Settings and RecordingWebViewCallback are host
 * callbacks the tests install on AppConfig, and resetHost clears them. Tests call resetHost in
 * setUp and tearDown so the AppConfig singleton never carries one test's host into the next.
 */
package me.vd.lib.browser

import android.content.Context
import android.os.Looper
import androidx.room.Room
import net.veldedor.videodownloaderapp.model.db.VDDataBase
import me.vd.lib.browser.api.SettingCallback
import me.vd.lib.browser.api.WebSiteModel
import me.vd.lib.browser.api.WebViewCallback
import me.vd.lib.browser.base.AppConfig
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** Shared by the browser tests: waiting for background work, and host callbacks that record. */
object BrowserTestSupport {

    /** Runs the main looper until the condition holds (background threads post to it). */
    fun waitUntil(what: String, condition: () -> Boolean) {
        // A ten-second deadline. Each pass idles the main looper before checking, so work posted
        // by background threads has run, and fail throws to end the loop once time is up.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // The short sleep lets background threads make progress between looper passes instead
            // of spinning.
            Thread.sleep(20)
        }
    }

    /** Runs database work off the main thread, as the app does, and returns its result. */
    fun <T> offMain(block: () -> T): T = java.util.concurrent.Executors.newSingleThreadExecutor().let { ex ->
        try { ex.submit(java.util.concurrent.Callable { block() }).get() } finally { ex.shutdown() }
    }

    /**
     * Fixed answers for the browser's setting queries; the default user id 7 matches the id the
     * history and search tests use when they seed or query rows.
     */
    class Settings(
        private val userId: Long = 7L,
        private val sites: List<WebSiteModel> = emptyList(),
        private val adult: List<String> = emptyList()
    ) : SettingCallback {
        override fun onGetLanguageLocale(): Locale = Locale.US
        override fun onGetRecommendWebSites(): List<WebSiteModel> = sites
        override fun onGetAdultWebSites(): List<String> = adult
        override fun onGetUserId(): Long = userId
    }

    /** Records the calls the browser makes; lets a test refuse download URLs. */
    class RecordingWebViewCallback(private val allowDownload: Boolean = true) : WebViewCallback {
        /**
         * Each entry is a call name, followed by its argument after a colon where a test needs it.
         */
        val calls = ArrayList<String>()
        override fun onNewDownloadStart() { calls += "newDownloadStart" }
        override fun onClickDownloadNoVideoFound(context: Context, url: String?) { calls += "noVideo:$url" }
        override fun onClickDownloadSpeed(context: Context) { calls += "speed" }
        override fun onWebActivityCreate(context: Context) { calls += "create" }
        override fun onWebActivityDestroy() { calls += "destroy" }
        override fun onWebViewBack(context: Context) { calls += "back" }
        override fun onFilterDownloadUrl(context: Context, downloadUrl: String): Boolean {
            calls += "filter:$downloadUrl"
            return allowDownload
        }
        override fun onShowParseSuccess(context: Context, pageUrl: String?) {}
        override fun onDownloadComplete(context: Context, pageUrl: String?) {}
        override fun hookShowAnalyzeDialog() {}
        override fun hookDismissAnalyzeDialog() {}
        override fun hookOnParseSuccess(preParseTime: Long, url: String, watermarkLessVideoDownloadUrl: String?, normalVideoDownloadUrl: String?) {
            // String templates print a null URL as the word null, so an empty slot between the
            // pipes in an expectation means an empty string was passed, not null.
            calls += "parsed:$url|$watermarkLessVideoDownloadUrl|$normalVideoDownloadUrl"
        }
        override fun hookOnParseFail(preParseTime: Long, url: String?) {}
    }

    /** A fresh app database, as the application builds it (the repository works on it). */
    fun newAppDatabase(context: Context): VDDataBase =
        Room.inMemoryDatabaseBuilder(context, VDDataBase::class.java).allowMainThreadQueries().build()

    /** Host callbacks back to none, as a fresh app has them. */
    fun resetHost() {
        AppConfig.getInstance().localSettingCallback = null
        AppConfig.getInstance().localWebViewCallback = null
        AppConfig.getInstance().localNavigationCallback = null
        AppConfig.getInstance().adCallback = null
    }
}
