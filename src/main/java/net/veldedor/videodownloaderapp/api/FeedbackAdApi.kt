/*
 * Declares Retrofit endpoints for posting feedback and requesting ad configuration, returning
 * coroutine Deferred values that a Deferred-capable call adapter must produce.
 */
package net.veldedor.videodownloaderapp.api

import kotlinx.coroutines.Deferred
import net.veldedor.videodownloaderapp.model.BaseResponse
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface FeedbackAdApi {
    /**
     * The feedback response's data is typed Any, so no shape is assumed for it.
     */
    @POST("user/feedback")
    @Headers("Content-Type: application/json")
    fun submitFeedback(@Body body: RequestBody): Deferred<BaseResponse<Any>>

    //广告配置请求
    @POST("common/rkcl/ad")
    @Headers("Content-Type: application/json")
    fun fetchAdConfig(@Body body: RequestBody): Deferred<BaseResponse<List<Int>>>
}
