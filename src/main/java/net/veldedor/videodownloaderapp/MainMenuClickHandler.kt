/*
 * Routes taps on the main screen's menu entries through one shared listener that switches on the
 * view id. Most entries start another activity. The version entry fetches version data
 * asynchronously and hands the result to a nested observer, which decodes it and may show an
 * update dialog over the owning activity.
 */
package net.veldedor.videodownloaderapp

import android.content.Context
import android.view.View
import me.dt.libbase.json.JsonUtils
import me.vd.lib.log.api.IDataTracker
import net.veldedor.videodownloaderapp.bookmark.WebSiteBookMarkActivity
import net.veldedor.videodownloaderapp.businessmodule.importflow.ImportFlowConfigHelper
import net.veldedor.videodownloaderapp.history.WebSiteHistoryActivity
import net.veldedor.videodownloaderapp.language.LanguageManager
import net.veldedor.videodownloaderapp.language.LanguageSettingActivity
import net.veldedor.videodownloaderapp.model.vo.VersionVo
import net.veldedor.videodownloaderapp.network.BaseObserver
import net.veldedor.videodownloaderapp.other.AdHelper
import net.veldedor.videodownloaderapp.setting.SettingActivity
import net.veldedor.videodownloaderapp.setting.SimpleWebViewActivity
import net.veldedor.videodownloaderapp.setting.feedback.FeedbackActivity
import net.veldedor.videodownloaderapp.update.UpdateDialogManager
import net.veldedor.videodownloaderapp.update.VersionFetcher
import net.veldedor.videodownloaderapp.util.ServiceLocator
import net.veldedor.videodownloaderapp.util.StringDecoder

class MainMenuClickHandler(private val activity: MainActivity, val rootView: View) {

    /**
     * This one listener is meant for every menu entry, and an id that matches no branch is
     * ignored. Activity starts use the tapped view's context, while the diversion, rating and
     * instructions entries use the activity.
     */
    val clickListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.vgBookMark -> {
                WebSiteBookMarkActivity.start(v.context)
            }
            R.id.vgHistory -> {
                WebSiteHistoryActivity.start(v.context)
            }
            R.id.vgDiversion -> {
                // The event is logged only when the service locator returns a tracker; without
                // one, the URL is still opened.
                ServiceLocator.getService(IDataTracker::class.java)?.logEvent("gp002_settings_ad003", null)
                AdHelper.openUrl(activity, ImportFlowConfigHelper.getImportFlowUrl())
            }
            R.id.vgFeedBack -> {
                FeedbackActivity.start(v.context)
            }
            R.id.vgLanguages -> {
                LanguageSettingActivity.start(v.context)
            }
            R.id.vgVersion -> {
                // Each tap fetches again; the result arrives in VersionCheckCallback.
                VersionFetcher.fetchVersion(VersionCheckCallback(this, activity))
            }
            R.id.vgRateUs -> {
                AdHelper.openAppPage(activity, activity.packageName)
            }
            R.id.vgInstructions -> {
                LanguageManager.getInstance()
                // The guide URL gets the current language parameter appended before it loads in
                // the in-app web view.
                val introUrl = LanguageManager.appendLangParam(Constants.HTML_GUIDE_INTRODUCTION)
                SimpleWebViewActivity.start(activity, introUrl, null)
            }
            R.id.vgSettings -> {
                SettingActivity.start(v.context)
            }
        }
    }

    /**
     * This is a nested, not inner, class, so it keeps an explicit handler reference to reach the
     * private activity when it shows the dialog.
     */
    private class VersionCheckCallback(
            private val clickHandler: MainMenuClickHandler,
            context: Context
    ) : BaseObserver<String>(context) {

        override fun onSuccess(data: String?) {
            super.onSuccess(data)
            // A null payload ends here with no parsing and no dialog.
            data ?: return
            // The payload is Base64 text that decodes to JSON for a VersionVo. The dialog appears
            // only if UpdateDialogManager accepts that version.
            val versionVo = JsonUtils.fromJson(StringDecoder.decodeBase64(data), VersionVo::class.java)
            if (UpdateDialogManager.isCurVersionValid(versionVo)) {
                UpdateDialogManager.showUpdateDialog(
                        versionVo, clickHandler.activity, null)
            }
        }
    }

}
