/*
 * Registers the app's screens with the router's page pool, each under a string path, so navigation
 * can name a screen by its path instead of importing its class. Paths are grouped by a prefix:
 * base, webview, download, file, setting and other. The path text is a key chosen for each entry
 * and does not always match the class name, so callers must use the exact strings listed here.
 */
package net.veldedor.videodownloaderapp.task

import me.vd.android.lib_router.page.PagePool

import net.veldedor.videodownloaderapp.MainActivity
import net.veldedor.videodownloaderapp.base.CheckActivity
import net.veldedor.videodownloaderapp.base.ServersActivity
import net.veldedor.videodownloaderapp.base.SplashActivity
import net.veldedor.videodownloaderapp.bookmark.WebSiteBookMarkActivity
import net.veldedor.videodownloaderapp.bookmark.edit.WebSiteBookMarkEditActivity
import net.veldedor.videodownloaderapp.file.browse.LargeImageActivity
import net.veldedor.videodownloaderapp.file.browse.VideoPlayActivity
import net.veldedor.videodownloaderapp.history.WebSiteHistoryActivity
import net.veldedor.videodownloaderapp.home.search.SearchActivity
import net.veldedor.videodownloaderapp.home.search.download.FileDownloadListActivity
import net.veldedor.videodownloaderapp.language.LanguageSettingActivity
import net.veldedor.videodownloaderapp.setting.SettingActivity
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity
import net.veldedor.videodownloaderapp.setting.feedback.FeedbackActivity
import net.veldedor.videodownloaderapp.watermark.MiddlePageActivity
import net.veldedor.videodownloaderapp.whatsapp.WhatsAppActivity

class RouterPages : PagePool() {

    override fun registerPages() {
        // The path says TestActivity but opens CheckActivity, so changing either the string or the
        // class here changes which screen callers reach.
        registerPage("base/TestActivity", CheckActivity::class.java)
        registerPage("base/MainActivity", MainActivity::class.java)
        // A caller routing to the HostActivity path gets ServersActivity.
        registerPage("base/HostActivity", ServersActivity::class.java)
        registerPage("base/SplashActivity",SplashActivity::class.java)

        registerPage("webview/SearchActivity", SearchActivity::class.java)
        registerPage("webview/BookMarkActivity", WebSiteBookMarkActivity::class.java)
        // OpenUrlTask starts SimpleWebViewActivity directly, so this screen can be reached both
        // through this path and without the router.
        registerPage("webview/SimpleWebViewActivity", SimpleWebViewActivity::class.java)
        registerPage("webview/BookMarkEditActivity", WebSiteBookMarkEditActivity::class.java)
        registerPage("webview/HistoryActivity",WebSiteHistoryActivity::class.java)

        registerPage("download/DownloadActivity", FileDownloadListActivity::class.java)
        registerPage("download/WhatsAppFileActivity", WhatsAppActivity::class.java)

        registerPage("file/ImageBrowseActivity", LargeImageActivity::class.java)
        registerPage("file/VideoActivity", VideoPlayActivity::class.java)

        registerPage("setting/LanguagesActivity", LanguageSettingActivity::class.java)
        registerPage("setting/SettingActivity", SettingActivity::class.java)
        registerPage("setting/FeedbackActivity", FeedbackActivity::class.java)

        // A caller routing to the watermark path gets MiddlePageActivity.
        registerPage("other/WatermarkHandleActivity", MiddlePageActivity::class.java)
    }
}
