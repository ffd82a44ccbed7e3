/*
 * Copies the web view's current URL and title into the activity's download fields, then sets the
 * download button's icon to match whether a video URL is known.
 */
package me.vd.lib.browser.webview

import android.text.TextUtils

import me.vd.lib.browser.R
import me.vd.lib.browser.util.FileNameUtil
import me.vd.lib.browser.widget.DragImgView
import me.vd.lib.log.glog.GLog

class WebsiteUrlUpdater(private val mActivity: WebviewActivity) : Runnable {
    override fun run() {
        GLog.i("downloadWebsiteUrl = ${mActivity.downloadUrl}")
        GLog.i("mWebView!!.url = " + mActivity.mWebView!!.url)
        mActivity.downloadUrl = mActivity.mWebView!!.url
        // customTitle takes priority over the page title; a page without a title gives "video".
        mActivity.downloadTitle = mActivity.customTitle ?: FileNameUtil.onNameVideo(mActivity.mWebView!!.title ?: "")
        // The inactive icon shows only when both the video URL and the fallback are empty or null;
        // either one being present gives the active icon.
        if (TextUtils.isEmpty(mActivity.videoUrl) && TextUtils.isEmpty(mActivity.fallbackVideoUrl)) {
            mActivity.findViewById<DragImgView>(R.id.ivDownLoad2).setImageResource(R.mipmap.icon_download_unclick)
        } else {
            mActivity.findViewById<DragImgView>(R.id.ivDownLoad2).setImageResource(R.mipmap.icon_download)
        }
    }

}
