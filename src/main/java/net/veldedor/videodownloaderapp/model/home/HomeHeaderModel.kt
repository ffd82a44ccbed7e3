/*
 * Holds a header picture URL, an optional redirect, and a nullable webview flag.
 */
package net.veldedor.videodownloaderapp.model.home

data class HomeHeaderModel(val homePicUrl: String?,
                          var homePicRedirect: String? = null,
                          var isWebviewExist: Boolean? = false)
