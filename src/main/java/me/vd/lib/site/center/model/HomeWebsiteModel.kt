package me.vd.lib.site.center.model

/** A site of the site centre; a site with instructions has a tutorial page. */
data class HomeWebsiteModel(
    val name: String?,
    val url: String,
    val picUrl: String? = null,
    val hasInstruction: Boolean = false,
    val containInstructionUrl: String = ""
)
