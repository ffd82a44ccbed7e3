/*
 * Resolves a share page to a video URL with asynchronous OkHttp calls and reports the result
 * through a VideoParseCallback. fetchUserNameAndDescription requests the page, and
 * VideoPageCallback passes the body to extractVideoUrl, which cuts the URL out of the embedded
 * JSON text by string splitting. AwemeDetailCallback takes an id, requests detailApiUrl with that
 * id appended, and AwemeResponseCallback reads aweme_detail.video.play_addr.url_list and reports
 * its first entry. Failures carry the HTTP status code, or -1 for network, parse and empty-result
 * failures. OkHttp runs these callbacks on its own worker threads, so results do not arrive on the
 * main thread.
 */
package net.veldedor.videodownloaderapp.home.search.parser

import java.io.IOException
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.home.search.urlparsor.VideoParseCallback
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class VideoUrlParser {
    /**
     * Created once in the constructor and shared by the page request and the detail request of
     * this parser.
     */
    val httpClient: OkHttpClient

    /**
     * Relays both outcomes unchanged, adapting a String callback to one that takes String?.
     */
    class CallbackForwarder(private val callback: VideoParseCallback<String?>) : VideoParseCallback<String> {
        override fun onSuccess(data: String) {
            this.callback.onSuccess(data)
        }

        override fun onError(code: Int, message: String) {
            this.callback.onError(code, message)
        }
    }

    class AwemeDetailCallback(private val parser: VideoUrlParser, private val callback: VideoParseCallback<String?>) : VideoParseCallback<String> {
        override fun onSuccess(data: String) {
            try {
                // The id is appended as is, so it must already be safe to put in a query string;
                // for example, id 123 gives "...aweme_id=123".
                val apiUrl = detailApiUrl + data
                GLog.d("api url = $apiUrl")
                this.parser.httpClient.newCall(Request.Builder().url(apiUrl).addHeader("User-Agent", "http").addHeader("Content-Type", "application/json").build()).enqueue(AwemeResponseCallback(this.callback))
            } catch (e: Exception) {
                // A malformed URL makes the request builder throw, and that exception is reported
                // here as code -1.
                this.callback.onError(-1, e.message?:"")
            }
        }

        override fun onError(code: Int, message: String) {
            this.callback.onError(code, message)
        }
    }

    class VideoPageCallback(private val parser: VideoUrlParser, private val callback: VideoParseCallback<String?>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            this.callback.onError(-1, e.message?:"")
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            if (!response.isSuccessful) {
                // For a response outside the 2xx range, only the status code is reported, with an
                // empty message; a 404, for example, becomes onError(404, "").
                this.callback.onError(response.code(), "")
                return
            }
            val extractVideoUrl = VideoUrlParser.extractVideoUrl(response.body()!!.string())
            // An empty string means extractVideoUrl found neither marker in the page.
            if (extractVideoUrl.length > 0) {
                this.callback.onSuccess(extractVideoUrl)
            } else {
                this.callback.onError(-1, "")
            }
        }
    }

    class AwemeResponseCallback(private val callback: VideoParseCallback<String?>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            this.callback.onError(-1, e.message?:"")
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                if (!response.isSuccessful) {
                    GLog.e("geterror = " + response.code())
                    this.callback.onError(response.code(), "")
                    return
                }
                val body = response.body()?.string() ?: ""
                GLog.d("resultBody = $body")
                // A missing key or a value of the wrong type throws here, and the catch below
                // turns that into onError(-1, message).
                val urlList = (((JSONObject(body)["aweme_detail"] as JSONObject)["video"] as JSONObject)["play_addr"] as JSONObject)["url_list"] as JSONArray
                // An empty url_list throws on index 0 and also ends in the catch block.
                GLog.d("download url = " + urlList[0])
                this.callback.onSuccess(urlList[0].toString())
            } catch (e: Exception) {
                GLog.e(e.message)
                this.callback.onError(-1, e.message.toString())
            }
        }
    }

    constructor() {
        this.httpClient = OkHttpClient()
    }

    /**
     * Loads the share page and reports the video URL found in it (the watermarked one); the
     * page's aweme id then leads to the other URL through AwemeDetailCallback.
     */
    fun fetchUserNameAndDescription(url: String, callback: VideoParseCallback<String?>) {
        // Only a User-Agent header is sent, and the response is handled on an OkHttp thread by
        // VideoPageCallback.
        httpClient.newCall(Request.Builder().url(url).addHeader("User-Agent", "http").build())
            .enqueue(VideoPageCallback(this, callback))
    }

    companion object {
        /** The detail endpoint the aweme id is appended to (settable, e.g. to a local stand-in). */
        @JvmStatic
        var detailApiUrl = "https://api-h2.tiktokv.com/aweme/v1/aweme/detail/?aweme_id="

        fun extractVideoUrl(page: String): String {
            return try {
                page.split("\"video\":{\"urls\":[\"")[1].split("\"],")[0]
            } catch (unused: Exception) {
                return try {
                    // The fallback takes the text between "downloadAddr":" and the next ",", so
                    // "downloadAddr":"X","size" yields X.
                    page.split("\"downloadAddr\":\"")[1].split("\",\"")[0]
                } catch (unused: Exception) {
                    // Returned when neither marker is found, and VideoPageCallback reports it as
                    // error -1.
                    return ""
                }
            }
        }
    }
}
