/*
 * Adds nonce, timestamp and sign fields to the register request.
 */
package net.veldedor.videodownloaderapp.model.vo.request

class RequestRegisterSign : RequestRegister() {

    var nonceStr: String = ""
    var timestamp: Long? = 0

    var sign: String = ""
}
