/*
 * Both methods take nullable arguments, so implementations must handle a null website or activity.
 */
package me.vd.lib.site.center.callback

import android.app.Activity
import me.vd.lib.site.center.model.HomeWebsiteModel

/** What the site centre hands back to the host: a chosen site, or a tap on its settings entry. */
interface SiteCenterCallback {
    fun openUrl(website: HomeWebsiteModel?)

    fun gotoSettingPage(activity: Activity?)
}
