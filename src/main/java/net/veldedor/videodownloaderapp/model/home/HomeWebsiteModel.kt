/*
 * Describes one website entry, read from JSON via its icon, url, name and instruction keys.
 */
package net.veldedor.videodownloaderapp.model.home

import com.google.gson.annotations.SerializedName

/**
 * Gson matches JSON by the SerializedName strings, so properties can be renamed but those keys
 * must stay unchanged.
 */
data class HomeWebsiteModel(@SerializedName("icon") var picUrl: String? = null,
                            @SerializedName("url") var url: String = "",
                            @SerializedName("name") val name: String?,
                            @SerializedName("containInstruction") val hasInstruction: Boolean = false,
                            @SerializedName("clearWatermark") val clearWatermark: Boolean = false,
                            @SerializedName("containInstructionUrl") val containInstructionUrl: String = ""
)
