/*
 * One recommended site; name must be given, url defaults to an empty string and picUrl to null.
 */
package me.vd.lib.browser.api

data class WebSiteModel(
    var picUrl: String? = null,
    var url: String? = "",
    val name: String?
)
