package me.vd.lib.browser.api

/**
 * name has no default and must always be given. picUrl defaults to null, but url defaults to "".
 */
data class WebSiteModel2(
    var picUrl: String? = null,
    var url: String? = "",
    val name: String?
) {
    /**
     * The printed class name is WebSiteModel, without the 2.
     */
    override fun toString() =
        "WebSiteModel(picUrl=$picUrl, url=$url, name=$name)"
}
