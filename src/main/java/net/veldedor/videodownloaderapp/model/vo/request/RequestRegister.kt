/*
 * Registration request body carrying a ClientInfo, and open for subclassing.
 */
package net.veldedor.videodownloaderapp.model.vo.request

/** Registers this device: the client's description. */
open class RequestRegister : BaseRequest() {
    /**
     * Non-null, created together with the request.
     */
    var clientInfo = ClientInfo()
}
