/*
 * Pairs an optional template string with an optional payload of any type.
 */
package net.veldedor.videodownloaderapp.model

data class BaseHolderData<T>(
    var template:String? = null,
    var data: T? = null
)
