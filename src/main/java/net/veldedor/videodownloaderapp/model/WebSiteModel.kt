package net.veldedor.videodownloaderapp.model

/**
 * Holds a website's name, its address and an optional picture address.
 */
data class WebSiteModel(
    var picUrl: String? = null,
    var url: String = "",
    val name: String?
)
