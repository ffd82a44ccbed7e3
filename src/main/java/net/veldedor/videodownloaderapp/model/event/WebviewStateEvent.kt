package net.veldedor.videodownloaderapp.model.event

/**
 * As a data class, two instances with equal isExists compare equal.
 */
data class WebviewStateEvent(val isExists : Boolean)
//当前webview是否存在
