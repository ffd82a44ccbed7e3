/*
 * Base class for JSON request payloads that tags every request with the application's start code.
 */
package net.veldedor.videodownloaderapp.model.vo.request

import me.dt.libbase.json.JsonUtils
import net.veldedor.videodownloaderapp.MyApplication
import okhttp3.MediaType
import okhttp3.RequestBody

open class BaseRequest {
    /**
     * Read once per instance from the application at construction, so it must be initialized
     * first.
     */
    var appType: Int = MyApplication.getInstance().startCode

    /**
     * Rebuilt on every read from the object's current JSON, so set fields before taking it.
     */
    val requestBody: RequestBody
        get() {
            return RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                JsonUtils.toJson(this)
            )
        }
}
