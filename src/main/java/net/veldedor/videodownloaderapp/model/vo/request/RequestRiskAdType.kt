/*
 * Request body adding device, location and app version fields to BaseRequest.
 */
package net.veldedor.videodownloaderapp.model.vo.request

/** Asks which ad types are risky for this device and place. */
class RequestRiskAdType : BaseRequest() {
    var deviceId: String = ""
    /**
     * The coordinates stay 0.0 until set.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var appVer: String = ""
}
