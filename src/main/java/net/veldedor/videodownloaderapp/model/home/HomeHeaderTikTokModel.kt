package net.veldedor.videodownloaderapp.model.home

/**
 * Header at the top of the home page
 */
data class HomeHeaderTikTokModel(val homePicUrl: String?,
                                 var homePicRedirect: String? = null,
                                 var tiktokUrl: String? = "",
                                 var isWebviewExist: Boolean? = false)
