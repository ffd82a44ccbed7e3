/*
 * Reads the import flow settings from the application's config on every call, so later changes to
 * that config are seen; a null URL is returned as an empty string.
 */
package net.veldedor.videodownloaderapp.businessmodule.importflow

import net.veldedor.videodownloaderapp.MyApplication

class ImportFlowConfigHelper {
    companion object {
        fun isShowAd(): Boolean {
            return MyApplication.app.appConfig.importFlowConfig.showAd
        }

        fun isImportFlowEnabled(): Boolean {
            return MyApplication.app.appConfig.importFlowConfig.isEnable
        }

        fun getImportFlowUrl(): String {
            return MyApplication.app.appConfig.importFlowConfig.url ?: ""
        }
    }
}
