/*
 * Maps a settings row type to string resource IDs for its title and secondary text. Both getters
 * re-read itemType on each access, and 0 means no resource.
 */
package net.veldedor.videodownloaderapp.model.setting

import net.veldedor.videodownloaderapp.R

class SettingItem(var itemType: Int) {


    val itemTitle: Int
        get() = when (itemType) {
            ITEM_TYPE_DOWNLOAD_LOCATION -> R.string.setting_download_location
            ITEM_TYPE_DOWNLOAD_PRIVACY_POLICY -> R.string.setting_privacy_policy
            else -> 0
        }

    val itemContent: Int
        get() = when (itemType) {
            // The download-location row has no fixed content string, so it returns 0 like an
            // unknown type.
            ITEM_TYPE_DOWNLOAD_LOCATION -> 0
            ITEM_TYPE_DOWNLOAD_PRIVACY_POLICY -> R.string.setting_click_to_view
            else -> 0
        }

    companion object {
        const val ITEM_TYPE_DOWNLOAD_LOCATION = 0
        const val ITEM_TYPE_DOWNLOAD_PRIVACY_POLICY = 1
        const val PRIVACY_URL = "http://privacy.example/Guide/PrivacyPolicy"
    }
}
