/*
 * Pairs forced and current version codes and names with the title, icon, content and button of a
 * dialog whose showDialog defaults to false.
 */
package net.veldedor.videodownloaderapp.model.vo

data class VersionVo(
    val forceVersionCode: Int?,
    val forceVersionName: String?,
    val curVersionCode: Int?,
    val curVersionName: String?,
    val showDialog: Boolean = false,
    val dialogTitle: String?,
    val dialogSubTitle: String?,
    val dialogIcon: String?,
    val dialogContent: String?,
    val buttonText: String?,
    val buttonTask: String?
)
