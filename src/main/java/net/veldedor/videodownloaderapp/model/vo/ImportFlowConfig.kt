/*
 * Holds an import flow's ad and enable flags, both false by default, and a nullable URL.
 */
package net.veldedor.videodownloaderapp.model.vo

data class ImportFlowConfig(
    val showAd: Boolean = false,
    val isEnable: Boolean = false,
    val url: String? = "",
)
