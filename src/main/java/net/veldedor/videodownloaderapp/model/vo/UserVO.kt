/*
 * Immutable user record with a numeric id; nickname and avatar may be null.
 */
package net.veldedor.videodownloaderapp.model.vo

data class UserVO (
    val userId: Long,
    val nickName: String?,
    val avatar: String?
)
