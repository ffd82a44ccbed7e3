/*
 * Sends asynchronous GET requests for text and reports each outcome through HttpCallback, by way
 * of RequestCallback.
 */
package me.vd.lib.browser.http

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object HttpClientUtil {

    var okHttpClient: OkHttpClient = OkHttpClient()

    fun request(url: String, callback: HttpCallback<String>) {

        // newBuilder shares the base client's connection pool and dispatcher while setting a 10
        // second connect timeout and a 20 second read timeout. Replacing okHttpClient affects all
        // later requests.
        val client = okHttpClient.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        val request: Request = Request.Builder()
            .url(url)
            .build()
        client.newCall(request).enqueue(RequestCallback(callback))
    }

    /**
     * OkHttp calls these methods on a background thread, so an HttpCallback must switch threads
     * before touching views.
     */
    class RequestCallback(private val callback: HttpCallback<String>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // An IOException without a message is reported with an empty one.
            callback.onFail(-1, e.message ?: "")
        }

        /**
         * A successful response with no body reports an empty string. A non-2xx status reports its
         * code, for example 404, with an empty message, while transport failures report -1.
         */
        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful) {
                val body = response.body()
                callback.onSuccess(body?.string() ?: "")
            } else {
                callback.onFail(response.code(), "")
            }
        }
    }

    interface HttpCallback<T> {
        fun onSuccess(rsp: T)

        fun onFail(code: Int, msg: String)
    }
}
