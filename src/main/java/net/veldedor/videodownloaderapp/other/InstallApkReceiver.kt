/*
 * Listens for package broadcasts. When a package is added or replaced soon after an install ad was
 * clicked, it stores the current time in MMKV under KEY_AD_APK_INSTALL_TIME.
 */
package net.veldedor.videodownloaderapp.other

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.log.glog.GLog

class InstallApkReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        }
        GLog.i("v1.0.3 install packageName = ${intent.dataString}")
        if (intent.action == Intent.ACTION_PACKAGE_ADDED || intent.action == Intent.ACTION_PACKAGE_REPLACED) {
            // A missing click time reads as 0, so the gap is the whole current epoch time and
            // nothing is stored.
            val preClickInstallAdTime = MmkvManager.getInstance().getLong("KEY_AD_PRE_CLICK_INSTALL_AD_TIME", 0)
            // 如果点击安装的广告后半小时内完成安装，则记录安装时间
            GLog.i("v1.0.3 preClickInstallAdTime = $preClickInstallAdTime, System.currentTimeMillis() = ${System.currentTimeMillis()}")
            // 1800000 is 30 × 60 × 1000 ms. A click 29 minutes earlier leaves a gap of 1740000,
            // which is under the limit, so the time is stored.
            if (System.currentTimeMillis() - preClickInstallAdTime < 1800000L) {
                MmkvManager.getInstance().put("KEY_AD_APK_INSTALL_TIME", System.currentTimeMillis())
            }
        } else if (intent.action == Intent.ACTION_PACKAGE_REMOVED) {

        }
    }
}
