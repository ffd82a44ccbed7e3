/*
 * Declares Retrofit endpoints for registering a user and reading remote configuration, each
 * returning an RxJava Observable that wraps a BaseResponse.
 */
package net.veldedor.videodownloaderapp.api

import io.reactivex.Observable
import net.veldedor.videodownloaderapp.model.BaseResponse
import net.veldedor.videodownloaderapp.model.vo.UserVO
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface ConfigRegisterApi {

    /**
     * The caller must serialize the JSON body itself; the header only labels it.
     */
    @Headers("Content-Type: application/json")
    @POST("user/register")
    fun registerUser(@Body body: RequestBody): Observable<BaseResponse<UserVO>>

    @GET("common/v2/config")
    fun fetchAppConfig(@Query("countryCode") countryCode: String, @Query("appType") appType: Int, @Query(
        "configType"
    ) configType: Int): Observable<BaseResponse<String>>


    /**
     * This has the same path and query parameters as fetchAppConfig, so only the values the caller
     * passes tell the two requests apart.
     */
    @GET("common/v2/config")
    fun fetchCountryConfig(@Query("countryCode") countryCode: String, @Query("appType") appType: Int, @Query(
        "configType"
    ) configType: Int): Observable<BaseResponse<String>>

}
