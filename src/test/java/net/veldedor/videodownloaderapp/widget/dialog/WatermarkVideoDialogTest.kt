/*
 * Opens WatermarkVideoDialog over a MiddlePageActivity, with media URLs from a TikTokServer, and
 * drives its no-watermark and watermark rows through real downloads. showSheet sets the URLs
 * before showing the sheet, and waitFor polls until the views reach the expected state. The tests
 * check the sheet's starting state and each row's progress bar and success text. They also check
 * that tapping success opens VideoPlayerActivity on the saved file and that dismissal unregisters
 * the dialog from FileManager and BrowserDownloader. The last test checks that the no-watermark
 * download ad is skipped while the configured free days after an ad install still run.
 */
package net.veldedor.videodownloaderapp.widget.dialog

import android.view.View
import android.widget.ProgressBar
import com.adcolony.sdk.AdColony
import com.elrania.adlibrary.ad.strategy.configureNetworks
import com.elrania.adlibrary.ad.strategy.resetAdEngine
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.browser.download.BrowserDownloader
import me.vd.lib.ad.api.IAdInit
import net.veldedor.videodownloaderapp.ApiStandIn
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.R
import net.veldedor.videodownloaderapp.file.FileManager
import net.veldedor.videodownloaderapp.model.vo.AppAdConfig
import net.veldedor.videodownloaderapp.model.vo.AppConfigVO
import net.veldedor.videodownloaderapp.player.main.VideoPlayerActivity
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.waitFor
import net.veldedor.videodownloaderapp.watermark.MiddlePageActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tiktokserver.TikTokServer
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/** The no-watermark sheet downloads from the TikTok stand-in's media through the app's downloader. */
@RunWith(RobolectricTestRunner::class)
class WatermarkVideoDialogTest {

    private val api = ApiStandIn()
    private val server = TikTokServer(File("stubs/data/tiktok"))
    /**
     * Built at construction, so each test method gets a fresh host activity with its own fragment
     * manager.
     */
    private val activity = Robolectric.buildActivity(MiddlePageActivity::class.java).setup().get()

    @After
    fun tearDown() {
        server.stop()
        api.stop()
        // resetAdEngine undoes the ad networks and fill that the ad test sets up, so later tests
        // do not inherit them.
        resetAdEngine()
    }

    private fun showSheet(
        noWatermarkUrl: String = server.mediaUrl(VIDEO, "play.mp4"),
        watermarkUrl: String = server.mediaUrl(VIDEO, "watermark.mp4")
    ): WatermarkVideoDialog {
        val dialog = WatermarkVideoDialog(server.shareUrl("user", VIDEO))
        // The URLs are given before show(); an empty no-watermark URL makes the sheet show
        // tv_not_available instead of the ready layout, as the second test checks.
        dialog.setUrls(noWatermarkUrl, watermarkUrl)
        dialog.show(activity.supportFragmentManager, "video_chose")
        waitFor { dialog.dialog != null }
        return dialog
    }

    /**
     * Looks the id up in the sheet's own dialog window, not in the host activity.
     */
    private fun WatermarkVideoDialog.view(id: Int) = dialog!!.findViewById<View>(id)

    private fun downloadNoWatermark(dialog: WatermarkVideoDialog) {
        dialog.view(R.id.tv_download_no_watermark).performClick()
        assertTrue(waitFor { dialog.view(R.id.tv_download_no_watermark_success).isShown })
    }

    /** Taps the row's button and collects the progress its bar shows on screen until its success text shows
     * (the files list forwards at most one progress event in 1.5 s). */
    private fun progressShownWhileDownloading(dialog: WatermarkVideoDialog, button: Int, bar: Int, success: Int): List<Int> {
        val shown = ArrayList<Int>()
        dialog.view(button).performClick()
        // The bar is sampled only while it is on screen, so leftover progress on a hidden bar is
        // not counted.
        assertTrue(waitFor {
            (dialog.view(bar) as ProgressBar).let { if (it.isShown) shown += it.progress }
            dialog.view(success).isShown
        })
        // distinct() merges repeated samples of one value, so a size of 2 or more means the bar
        // really moved.
        return shown.distinct()
    }

    @Test
    fun noWatermarkDownloadShowsProgressThenSuccessWhichPlaysTheFile() {
        // ads as the splash page starts them (no fill)
        ServiceLocator.get(IAdInit::class.java)!!.initAd(activity)
        val dialog = showSheet()
        assertTrue(dialog.view(R.id.tv_download_no_watermark).isShown)
        assertTrue(dialog.view(R.id.tv_download_watermark).isShown)
        assertTrue(dialog.view(R.id.layout_download_ready).isShown)

        downloadNoWatermark(dialog)
        // success came from the FileManager listener (a download this small may finish before any progress is seen)
        assertEquals(View.GONE, dialog.view(R.id.pb_download_no_watermark).visibility)
        // The recorded request shows that the file came from the server's media path for VIDEO.
        assertTrue(server.requests().contains("GET /media/$VIDEO/play.mp4"))
        assertTrue(FileManager.getInstance().downloadListeners.contains(dialog))

        dialog.view(R.id.tv_download_no_watermark_success).performClick()
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, started.component!!.className)
        val path = started.getStringArrayExtra(VideoPlayerActivity.EXTRA_VIDEO_PATHS)!![0]
        // The played file has the same length as the source file, so the whole body was saved.
        assertEquals(File("stubs/data/tiktok/$VIDEO/play.mp4").length(), File(path).length())
        waitFor { dialog.isRemoving || !dialog.isAdded }
        assertFalse(FileManager.getInstance().downloadListeners.contains(dialog))
        // After dismissal the dialog is neither a FileManager listener nor BrowserDownloader's
        // listener, so a closed sheet gets no further events.
        assertFalse(BrowserDownloader.getInstance().listener === dialog)
    }

    @Test
    fun bothRowsShowTheirProgressAndSuccessAndWithoutANoWatermarkUrlNotAvailableShows() {
        // The server sends 150,000 bytes in 8,192-byte chunks every 200 ms, which is about 19
        // chunks over nearly 4 s. That is long enough for the 1.5 s progress throttle to let at
        // least two values through.
        val slow = MockWebServer()
        slow.dispatcher = object : Dispatcher() {
            // A HEAD request gets only the Content-Length header; the body is sent only for GET.
            override fun dispatch(request: RecordedRequest) = MockResponse().setHeader("Content-Length", 150_000)
                .apply { if (request.method == "GET") setBody(Buffer().write(ByteArray(150_000))).throttleBody(8_192, 200, TimeUnit.MILLISECONDS) }
        }
        // Port 0 lets the system pick a free port, which slow.url() then reads back.
        slow.start(InetAddress.getByName("127.0.0.1"), 0)
        ServiceLocator.get(IAdInit::class.java)!!.initAd(activity)
        val both = showSheet(slow.url("/a.mp4").toString(), slow.url("/b.mp4").toString())
        assertTrue(progressShownWhileDownloading(both, R.id.tv_download_no_watermark, R.id.pb_download_no_watermark,
            R.id.tv_download_no_watermark_success).size >= 2)
        both.dismiss()

        // An empty no-watermark URL leaves only the watermark row usable.
        val watermarkOnly = showSheet("", slow.url("/c.mp4").toString())
        assertTrue(watermarkOnly.view(R.id.tv_not_available).isShown)
        assertFalse(watermarkOnly.view(R.id.layout_download_ready).isShown)
        assertTrue(progressShownWhileDownloading(watermarkOnly, R.id.tv_download_watermark, R.id.pb_download_watermark,
            R.id.tv_download_watermark_success).size >= 2)
        slow.shutdown()
    }

    @Test
    fun theDownloadAdIsSkippedWhileTheFreeDaysAfterAnInstallAdClickLast() {
        resetAdEngine()
        configureNetworks(1238 to ("app-e" to "zone-tiktok-sheet"))
        AdColony.setFill(true)
        MyApplication.appConfig = AppConfigVO().apply {
            ad.adConfigs = listOf(
                AppAdConfig.AdConfigsBean().apply { adPosition = 4007; adPositionType = 1; isShowAd = true },
                AppAdConfig.AdConfigsBean().apply {
                    adPosition = 4001
                    tiktokWaterMarkDownloadConfig = AppAdConfig.AdConfigsBean.TiktokWaterMarkDownloadConfigBean()
                        .apply { tiktokNoWaterMarkDownloadWithAdDays = 3 }
                })
        }
        ServiceLocator.get(IAdInit::class.java)!!.initAd(activity)
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val day = 24 * 60 * 60 * 1000L
        fun adsAfterDownloadWithInstallDaysAgo(days: Long): Int {
            // Backdates the stored install time, so the sheet sees an install that many days ago.
            MmkvManager.getInstance().put("KEY_AD_APK_INSTALL_TIME", System.currentTimeMillis() - days * day)
            val dialog = showSheet()
            downloadNoWatermark(dialog)
            dialog.dismiss()
            waitFor { !dialog.isAdded }
            // The stored counter is read after dismissal; it stays 0 inside the free window and
            // becomes 1 once the window has passed.
            return MmkvManager.getInstance().getInt("KEY_AD_COUNT_NO_WATER_DOWNLOAD")
        }
        // installed 2 days ago with 3 free days: no ad; 4 days ago: the window is over, the ad shows
        assertEquals(0, adsAfterDownloadWithInstallDaysAgo(2))
        assertEquals(1, adsAfterDownloadWithInstallDaysAgo(4))
    }

    companion object {
        const val VIDEO = "7100000000000000001"
    }
}
