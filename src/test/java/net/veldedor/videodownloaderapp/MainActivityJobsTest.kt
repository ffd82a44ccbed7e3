/*
 * Drives MainActivity under Robolectric against the ApiServer that ApiStandIn builds fresh before
 * each test, covering the tab bar, drawer, back handling, update and rate dialogs, the music bar,
 * clipboard pasting, broadcasts and the device id. Most tests first store an ignored version so
 * the server's version info raises no update dialog. Work on network and IO threads posts back to
 * the main looper, so results are polled with waitFor, which idles the looper between checks,
 * instead of being asserted straight after an action.
 */
package net.veldedor.videodownloaderapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.audio.player.AudioPlayerFacade
import me.vd.lib.browser.webview.WebviewActivity
import me.vd.lib.log.DTUtil
import me.vd.lib.log.api.model.BaseDT
import me.vd.lib.audio.player.ui.AudioActivity
import net.veldedor.videodownloaderapp.file.browse.player.music.MusicPlayHelper
import net.veldedor.videodownloaderapp.file.browse.player.music.MusicPlayer
import net.veldedor.videodownloaderapp.model.file.AudioModel
import net.veldedor.videodownloaderapp.bookmark.WebSiteBookMarkActivity
import net.veldedor.videodownloaderapp.file.FileListFragment
import net.veldedor.videodownloaderapp.history.WebSiteHistoryActivity
import net.veldedor.videodownloaderapp.home.HomeFragment
import net.veldedor.videodownloaderapp.language.LanguageSettingActivity
import net.veldedor.videodownloaderapp.model.home.HomeHeaderTikTokModel
import net.veldedor.videodownloaderapp.setting.SettingActivity
import net.veldedor.videodownloaderapp.setting.feedback.FeedbackActivity
import net.veldedor.videodownloaderapp.update.UpdateDialogManager
import net.veldedor.videodownloaderapp.user.CurrentUserHelper
import net.veldedor.videodownloaderapp.util.PermissionUtil
import net.veldedor.videodownloaderapp.widget.dialog.UpdateDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity
import java.io.File
import java.time.Duration

/** The main screen's jobs, run as a user would over the API server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {

    private lateinit var api: ApiStandIn
    /**
     * A getter, so every use goes through getInstance again rather than keeping one manager.
     */
    private val mmkv get() = MmkvManager.getInstance()

    @Before
    fun startServer() {
        api = ApiStandIn()
        // Run before each test so a dialog shown in an earlier test has no effect on this one.
        UpdateDialogManager.clearShown()
    }

    @After
    fun stopServer() = api.stop()

    /**
     * setup runs create, start, postCreate, resume and visible, so the returned activity is on
     * screen with its fragments added.
     */
    private fun startMain(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()


    /** Runs the drawer's slide to its end, frame by frame (nothing draws under Robolectric). */
    private fun slide(drawer: DrawerLayout) = repeat(40) {
        // 40 frames of 20 ms give 800 ms of looper time; computeScroll advances the drawer's
        // scroller each frame, as no draw pass does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        drawer.computeScroll()
    }

    /**
     * Null until a fragment is added under the tag updateDialog; the cast to a nullable type keeps
     * the lookup from throwing meanwhile.
     */
    private fun updateDialog(main: MainActivity) =
        main.supportFragmentManager.findFragmentByTag("updateDialog") as UpdateDialog?

    /** The stand-in's version info has no newer version than the ignored one: no update dialog. */
    private fun ignoreServerVersion() = mmkv.put("KEY_IGNORE_VERSION", 12)

    @Test
    fun tabBarSwitchesHomeSearchAndFiles() {
        ignoreServerVersion()
        val main = startMain().get()
        val fm = main.supportFragmentManager
        main.findViewById<View>(R.id.vgSearch).performClick()
        // Fragment transactions are committed later, so the looper is idled before the fragments
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val search = fm.findFragmentByTag("TAG_MAIN_SEARCH")!!
        assertTrue(search is me.vd.lib.browser.search.SearchFragment)
        assertTrue(search.isVisible)
        assertTrue(fm.findFragmentByTag("TAG_MAIN_HOME")!!.isHidden)

        main.findViewById<View>(R.id.vgFile).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val files = fm.findFragmentByTag("TAG_MAIN_FILE")!!
        assertTrue(files is FileListFragment && files.isVisible)
        assertTrue(search.isHidden)
        // Edit mode shrinks the tab bar; back leaves edit mode instead of the app.
        val tabBar = main.findViewById<View>(R.id.homeTabLayout)
        (files as FileListFragment).setEditMode(true)
        // Edit mode sets the tab bar's height to 1 pixel rather than removing it.
        assertEquals(1, tabBar.layoutParams.height)
        main.onBackPressed()
        assertTrue(tabBar.layoutParams.height > 1)
        assertFalse(main.isFinishing)

        main.findViewById<View>(R.id.vgHome).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(fm.findFragmentByTag("TAG_MAIN_HOME")!!.isVisible)
        assertTrue(files.isHidden)
    }

    @Test
    fun drawerOpensFromHomeAndItsRowsStartTheirScreens() {
        ignoreServerVersion()
        val main = startMain().get()
        val home = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as HomeFragment
        // The drawer is opened from the home fragment's more icon, which needs the fragment's
        // view, present once setup has run.
        home.requireView().findViewById<View>(R.id.ivHomeMore).performClick()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        slide(drawer)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        val rows = mapOf(
            R.id.vgBookMark to WebSiteBookMarkActivity::class.java,
            R.id.vgHistory to WebSiteHistoryActivity::class.java,
            R.id.vgFeedBack to FeedbackActivity::class.java,
            R.id.vgLanguages to LanguageSettingActivity::class.java,
            R.id.vgSettings to SettingActivity::class.java,
            R.id.vgInstructions to SimpleWebViewActivity::class.java
        )
        // nextStartedActivity removes the start it returns, so each row's check sees only its own
        // start.
        for ((row, screen) in rows) {
            main.findViewById<View>(row).performClick()
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
        main.findViewById<View>(R.id.vgRateUs).performClick()
        // Rate us starts an intent whose data ends in id= followed by this package's name.
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.endsWith("id=" + main.packageName))
        // Asked for, the version the user ignored is offered again.
        main.findViewById<View>(R.id.vgVersion).performClick()
        assertTrue(waitFor { updateDialog(main) != null })
    }

    @Test
    fun backClosesTheDrawerThenASecondPressWithinTwoSecondsExits() {
        ignoreServerVersion()
        val main = startMain().get()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawerLayout)
        // Opened without animation, so one idle is enough for the drawer to report open.
        drawer.openDrawer(GravityCompat.START, false)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        main.onBackPressed()
        // Back starts the closing slide; slide runs it to the end before the drawer is checked.
        slide(drawer)
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        assertFalse(main.isFinishing)

        // The rule reads the wall clock, which Robolectric's clock does not move.
        main.onBackPressed()
        // 2.1 s between the two presses, just over two seconds, so the second press does not exit.
        Thread.sleep(2100)
        main.onBackPressed()
        assertFalse("presses 2.1 s apart do not exit", main.isFinishing)

        // Pressed straight after the previous press, well within two seconds, so this one exits.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun serverVersionShowsTheUpdateDialogAndCancelIgnoresIt() {
        val main = startMain().get()
        // No ignored version is stored in this test, so the server's version info brings up the
        // dialog.
        assertTrue(waitFor { updateDialog(main) != null })
        val dialog = updateDialog(main)!!.dialog!!
        val close = dialog.findViewById<View>(R.id.ivDialogClose)
        assertEquals(View.VISIBLE, close.visibility)
        // Closing records the server's version code, 12, as the ignored version.
        close.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(12, mmkv.getInt("KEY_IGNORE_VERSION"))

        // The ignored version no longer shows the dialog on the next start.
        UpdateDialogManager.dismissIgnoring()
        val again = startMain().get()
        // The condition never holds, so this idles the looper for the full five seconds, long
        // enough for the version check to finish before absence is asserted.
        waitFor { false }
        assertNull(updateDialog(again))
    }

    @Test
    fun forcedVersionShowsEvenWhenIgnoredAndCannotBeClosed() {
        val file = File(api.data, "version.json")
        // The replace only works if version.json holds the text exactly as written here; raising
        // forceVersionCode from 0 to 12 makes the dialog appear despite 12 being ignored, and
        // without a close icon.
        file.writeText(file.readText().replace("\"forceVersionCode\": 0", "\"forceVersionCode\": 12"))
        ignoreServerVersion()
        val main = startMain().get()
        assertTrue(waitFor { updateDialog(main) != null })
        assertEquals(View.GONE, updateDialog(main)!!.dialog!!.findViewById<View>(R.id.ivDialogClose).visibility)
    }

    @Test
    fun versionNotNewerThanTheAppShowsNoDialogUnlessTheServerAsks() {
        val file = File(api.data, "version.json")
        val newer = file.readText()
        // curVersionCode drops from 12 to 9, not newer than the app, so no dialog shows even with
        // no ignored version.
        file.writeText(newer.replace("\"curVersionCode\": 12", "\"curVersionCode\": 9"))
        val main = startMain().get()
        waitFor { false }
        assertNull(updateDialog(main))

        // This write starts again from the unchanged text, so curVersionCode is 12 again; with 12
        // ignored, showDialog true is what brings the dialog up.
        file.writeText(newer.replace("\"showDialog\": false", "\"showDialog\": true"))
        ignoreServerVersion()
        val asked = startMain().get()
        assertTrue(waitFor { updateDialog(asked) != null })
    }

    @Test
    fun musicBarTakesOverWhenTheAudioPlayerClosesAndItsButtonsDriveThePlayer() {
        ignoreServerVersion()
        val songs = listOf("one", "two").mapIndexed { i, name ->
            val file = File(RuntimeEnvironment.getApplication().cacheDir, "$name.mp3").apply { writeBytes(ByteArray(16)) }
            // Sixteen zero bytes are enough for the file to exist; ShadowMediaPlayer plays from
            // the media info registered for the path, 60 s long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(60_000, 0))
            AudioModel().apply { mediaId = "$i"; mediaName = name; mediaAlbum = "album"; mediaLocalPath = file.path; audioPlayTime = 60_000 }
        }
        val main = startMain().get()
        val bar = main.findViewById<View>(R.id.musicView)
        assertEquals(View.GONE, bar.visibility)
        // What a tap on the second song in the files tab does: queue them all, open the audio player there.
        MusicPlayHelper.stop()
        songs.forEach { MusicPlayHelper.play(it) }
        // Index 1 opens the audio player on the second song, two.
        AudioPlayerFacade.startAudioPlayerLibraryIndexAfterDataReady(main, 1)
        // The recorded intent is used to build the audio screen, as Robolectric does not launch
        // it.
        val audio = Robolectric.buildActivity(AudioActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        audio.get().findViewById<View>(me.vd.lib.audio.player.R.id.ivAudioPlayerClose).performClick()
        // Closing and destroying the audio screen hands playback to the main screen's bar, checked
        // once the looper is idle.
        audio.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, bar.visibility)
        val name = main.findViewById<TextView>(R.id.tvAudioName)
        assertEquals("two", name.text.toString())
        main.findViewById<View>(R.id.musicPlayView).performClick()
        assertTrue(MusicPlayer.instance.isPlaying())
        // Next from the last song wraps to the first, two to one, and previous goes back to two.
        main.findViewById<View>(R.id.ivAudioNext).performClick()
        assertEquals("one", name.text.toString())
        main.findViewById<View>(R.id.ivAudioPre).performClick()
        assertEquals("two", name.text.toString())
        // Close both hides the bar and stops the player.
        main.findViewById<View>(R.id.ivAudioClose).performClick()
        assertEquals(View.GONE, bar.visibility)
        assertFalse(MusicPlayer.instance.isPlaying())
    }

    @Test
    fun tiktokLinkOnTheClipboardLandsInTheHomeLinkBox() {
        ignoreServerVersion()
        val url = "https://www.tiktok.com/@someone/video/7000000000000000001"
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Placed before main starts, so it is already on the clipboard when the home screen first
        // looks.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", url))
        val main = startMain().get()
        val home = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as HomeFragment
        // Both the header model and the link box must hold the url; the box's row may not exist
        // yet, hence the nullable lookup.
        assertTrue(waitFor {
            (home.items.firstOrNull() as? HomeHeaderTikTokModel)?.tiktokUrl == url &&
                main.findViewById<EditText?>(R.id.ed_tiktok_link_value)?.text?.toString() == url
        })
    }

    @Test
    fun clipboardLinkOfAnotherSiteIsNotPasted() {
        ignoreServerVersion()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://vimeo.com/12345"))
        val main = startMain().get()
        val home = main.supportFragmentManager.findFragmentByTag("TAG_MAIN_HOME") as HomeFragment
        // First the header must exist; then about one more second of idling, 20 rounds of 50 ms,
        // lets a late paste happen before the check.
        assertTrue(waitFor { home.items.firstOrNull() is HomeHeaderTikTokModel })
        repeat(20) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
        // A link of another site leaves the header's url empty.
        assertEquals("", (home.items.first() as HomeHeaderTikTokModel).tiktokUrl)
    }

    @Test
    fun riskAdIdsAreFetchedWithTheDeviceLocationAndStored() {
        ignoreServerVersion()
        // Location permission plus an enabled GPS provider with a last known fix give main a
        // location to send.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85
            longitude = 2.35
            time = 1
        })
        startMain()
        // The ids 110 and 111 are what the server's data returns for this request.
        assertTrue(waitFor { MyApplication.getIdList() == listOf(110, 111) })
    }

    @Test
    fun connectivityBroadcastRegistersTheUser() {
        ignoreServerVersion()
        val main = startMain().get()
        // No user id before the broadcast arrives.
        assertEquals(0L, CurrentUserHelper.getInstance().userId)
        main.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        // The connectivity broadcast starts registration with the server, which sets a non-zero
        // user id.
        assertTrue(waitFor { CurrentUserHelper.getInstance().userId != 0L })
    }

    @Test
    fun installWithinHalfAnHourOfAnInstallAdClickIsRecorded() {
        ignoreServerVersion()
        val main = startMain().get()
        val added = Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"))
        // Ad clicked 31 minutes ago, outside the 30-minute window: no install time is recorded.
        mmkv.put("KEY_AD_PRE_CLICK_INSTALL_AD_TIME", System.currentTimeMillis() - 31 * 60 * 1000L)
        main.sendBroadcast(added)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0L, mmkv.getLong("KEY_AD_APK_INSTALL_TIME", 0L))

        // 29 minutes ago is inside the window, so the install time is stored.
        mmkv.put("KEY_AD_PRE_CLICK_INSTALL_AD_TIME", System.currentTimeMillis() - 29 * 60 * 1000L)
        main.sendBroadcast(added)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(mmkv.getLong("KEY_AD_APK_INSTALL_TIME", 0L) > 0L)
    }

    /** A user who opened the app 5 times and downloaded 3 videos, with the rate dialog last shown [lastShown]. */
    private fun firstBackPressShowsRateDialog(downloads: Int, lastShown: Long, shows: Int = 0): Boolean {
        ignoreServerVersion()
        // Every value the rate check reads is written on each call, since one test calls this
        // several times against the same store.
        mmkv.put("KEY_RATE_US_DIALOG_SHOW_COUNT", shows)
        mmkv.put("KEY_OPEN_TIME", 5)
        mmkv.put("KEY_DOWNLOAD_COUNT", downloads)
        mmkv.put("KEY_SHOW_RATE_DIALOG_TIME", lastShown)
        val controller = startMain()
        val main = controller.get()
        // A qualifying user gets the rate dialog on the first back press; in either case the
        // activity stays open.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(main.isFinishing)
        val shown = main.supportFragmentManager.findFragmentByTag("rateDialog") != null
        // Gone before the next user's screen, whose rate check it could otherwise run.
        controller.pause().stop().destroy()
        return shown
    }

    @Test
    fun firstBackPressOffersTheRateDialogToAnActiveUser() {
        assertTrue(firstBackPressShowsRateDialog(downloads = 3, lastShown = 0L))
        // The show count goes from 0 to 1.
        assertEquals(1, mmkv.getInt("KEY_RATE_US_DIALOG_SHOW_COUNT"))
    }

    @Test
    fun rateDialogWaitsForAThirdDownloadAndThreeDaysSinceTheLastShowAndStopsAfterThreeShows() {
        // Two downloads, one short of three: no dialog.
        assertFalse(firstBackPressShowsRateDialog(downloads = 2, lastShown = 0L))
        // Last shown two days ago, short of three days: no dialog.
        assertFalse(firstBackPressShowsRateDialog(downloads = 3, lastShown = System.currentTimeMillis() - 2 * 86_400_000L))
        // The config's maxShowRateTime (3) is the most times it is shown.
        assertTrue(firstBackPressShowsRateDialog(downloads = 3, lastShown = 0L, shows = 2))
        assertFalse(firstBackPressShowsRateDialog(downloads = 3, lastShown = 0L, shows = 3))
    }

    @Test
    fun returnFromTheBrowserOffersTheRateDialog() {
        ignoreServerVersion()
        mmkv.put("KEY_OPEN_TIME", 5)
        mmkv.put("KEY_DOWNLOAD_COUNT", 3)
        val main = startMain()
        // Opening the browser screen, then bringing main back through stop, restart and resume,
        // offers the dialog without any back press.
        Robolectric.buildActivity(WebviewActivity::class.java).setup()
        main.pause().stop().restart().resume()
        assertTrue(waitFor { main.get().supportFragmentManager.findFragmentByTag("rateDialog") != null })
    }

    @Test
    fun deviceIdIsMadeOnceThePermissionIsGrantedAndMainResumes() {
        ignoreServerVersion()
        val app = RuntimeEnvironment.getApplication()
        // With the permissions refused no device id is made, so the part between the two dots is
        // blank.
        shadowOf(app).denyPermissions(*PermissionUtil.getPermissions())
        val main = startMain()
        val model = MyApplication.get().deviceModel
        assertEquals("And..GP002", model.deviceId)

        shadowOf(app).grantPermissions(*PermissionUtil.getPermissions())
        // Pausing and resuming after the grant makes the id, stores it as KEY_DEVICE_ID and puts
        // it into the device model.
        main.pause().resume()
        val id = mmkv.getString("KEY_DEVICE_ID", "")
        assertTrue(id.isNotEmpty())
        assertEquals("And.$id.GP002", model.deviceId)
        // DTUtil keeps its BaseDT in a private static field, read by reflection to check the same
        // id reached it.
        val record = DTUtil::class.java.getDeclaredField("baseDT").apply { isAccessible = true }.get(null) as BaseDT
        assertEquals(model.deviceId, record.deviceId)
    }

    /** Starts main with the stand-in's update button naming [task], and presses the button. */
    private fun pressUpdateButton(task: String): MainActivity {
        val file = File(api.data, "version.json")
        // The regex swaps whatever buttonTask holds for task and leaves the rest of version.json
        // as it is.
        file.writeText(file.readText().replace(Regex("\"buttonTask\": \"[^\"]*\""), "\"buttonTask\": \"$task\""))
        // Cleared on each call, since this helper runs three times in one test.
        UpdateDialogManager.clearShown()
        val main = startMain().get()
        assertTrue(waitFor { updateDialog(main) != null })
        updateDialog(main)!!.dialog!!.findViewById<View>(R.id.btnDialogAction).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main
    }

    @Test
    fun updateButtonRunsTheRouterTaskItNames() {
        // TASK_UPDATE opens the store page for this package.
        val store = shadowOf(pressUpdateButton("nwTikkDownloader://task.me/TASK_UPDATE")).nextStartedActivity
        assertTrue(store.dataString!!.endsWith("id=" + RuntimeEnvironment.getApplication().packageName))

        // The url parameter is percent-encoded; the started web screen's extras carry it decoded.
        val page = shadowOf(pressUpdateButton("nwTikkDownloader://task.me/TASK_OPEN_URL?url=https%3A%2F%2Fdocs.example%2Fnew"))
            .nextStartedActivity
        assertEquals(SimpleWebViewActivity::class.java.name, page.component!!.className)
        assertTrue(page.extras.toString().contains("https://docs.example/new"))

        // TASK_TOAST shows its msg parameter as a toast.
        pressUpdateButton("nwTikkDownloader://task.me/TASK_TOAST?msg=Updated")
        assertEquals("Updated", ShadowToast.getTextOfLatestToast())
    }
}
