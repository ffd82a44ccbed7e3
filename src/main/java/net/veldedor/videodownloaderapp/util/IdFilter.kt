/*
 * Checks an ad type against the app's id list. A missing list counts as not listed, so the check
 * returns true.
 */
package net.veldedor.videodownloaderapp.util

import net.veldedor.videodownloaderapp.MyApplication

object IdFilter {

    /** True when the ad type is not in the server's risk-ad id list. */
    fun isIdNotInList(adType: Int): Boolean = MyApplication.getIdList()?.contains(adType) != true
}
