/*
 * Generic callback for a parse result: data on success, code and message on failure.
 */
package net.veldedor.videodownloaderapp.home.search.urlparsor

interface VideoParseCallback<T> {
    fun onSuccess(data: T)
    fun onError(code: Int, message: String)
}
