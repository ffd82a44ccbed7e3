/*
 * Interface pairing a page-link check with a method that returns a nullable link string.
 */
package me.vd.lib.download.component

interface DownloadUrlResolver {

    fun updateDownloadUrl(pageUrl: String): String?

    /**
     * 检查当前页面链接是否是我要解析的页面
     */
    fun checkIsMyPageUrl(pageUrl: String): Boolean
}
