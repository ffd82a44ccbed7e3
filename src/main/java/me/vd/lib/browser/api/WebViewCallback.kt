/*
 * Hooks the host implements to customize and observe the web view screen: download handling, parse
 * results, activity lifecycle and back navigation. Only onHandleCustomDownloadParseAction has a
 * body, which returns false, so an implementer must supply every other member.
 */
package me.vd.lib.browser.api

import android.app.Activity
import android.content.Context

interface WebViewCallback {

    /**
     * 定制下载按钮事件
     * 返回true 下载操作已经处理过 不走内部下载逻辑
     * 返回false 走内部下载逻辑
     */
    fun onHandleCustomDownloadParseAction(
        activity: Activity,
        pageUrl: String,
        downloadTitle: String
    ): Boolean = false

    /**
     * start到新下载
     */
    fun onNewDownloadStart()

    /**
     * 点击下载时提示解析没有视频
     */
    fun onClickDownloadNoVideoFound(context: Context, url: String?)

    /**
     * 点击探测下载速度
     */
    fun onClickDownloadSpeed(context: Context)

    /**
     * 创建了WebActivity
     */
    fun onWebActivityCreate(context: Context)

    /**
     * WebActivity销毁了
     */
    fun onWebActivityDestroy()

    /**
     * 点击返回
     */
    fun onWebViewBack(context: Context)

    /**
     * 过滤下载
     */
    fun onFilterDownloadUrl(context: Context, downloadUrl: String): Boolean

    /**
     * 解析成功 显示解析结果
     */
    fun onShowParseSuccess(context: Context, pageUrl: String?)

    /**
     * 下载完成
     */
    fun onDownloadComplete(context: Context, pageUrl: String?)

    /**
     * 以下是hook函数
     */
    fun hookShowAnalyzeDialog()

    fun hookDismissAnalyzeDialog()

    /**
     * Receives both download URLs from a successful parse, and either of them may be null.
     */
    fun hookOnParseSuccess(
        preParseTime: Long,
        url: String,
        watermarkLessVideoDownloadUrl: String?,
        normalVideoDownloadUrl: String?
    )

    /**
     * Here url may be null, unlike in hookOnParseSuccess.
     */
    fun hookOnParseFail(preParseTime: Long, url: String?)
}
