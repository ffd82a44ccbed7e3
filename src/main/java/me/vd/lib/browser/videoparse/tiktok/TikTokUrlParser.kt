/*
 * Resolves video urls over HTTP with one shared OkHttpClient in two chains. The first loads a
 * share page and cuts a video url out of its raw text. The second takes the id after "/video/" in
 * a share url, asks a detail API for the play address, requests that address and reports the url
 * it finally lands on after redirects. Network results reach the VideoUrlCallback on OkHttp's
 * background threads, while input errors are reported at once on the calling thread.
 */
package me.vd.lib.browser.videoparse.tiktok

import android.net.Uri
import java.io.IOException
import me.vd.lib.browser.base.AppConfig
import me.vd.lib.browser.videoparse.urlparsor.VideoUrlCallback
import me.vd.lib.log.glog.GLog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

class TikTokUrlParser {
    /**
     * Every request of both chains is sent through this client.
     */
    var client: OkHttpClient = OkHttpClient()

    // Loads the share page and extracts the video url embedded in it.
    fun getWatermarkVideoDownloadUrl(url: String, callback: VideoUrlCallback<String>) {
        try {
            var link = url
            if (!link.startsWith("http")) {
                link = "https://$link"
            }
            val uri = Uri.parse(link)
            val shareUrl = uri.scheme + "://" + uri.authority + uri.path
            val mCallback: VideoUrlCallback<String> = ForwardingUrlCallback(callback)
            val request = Request.Builder()
                .url(shareUrl)
                .header(
                    "User-Agent",
                    AppConfig.instance.webView?.settings?.userAgentString ?: "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58N) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.122 Mobile Safari/537.36"
                )
                .build()

            client.newCall(request).enqueue(ShareLinkCallback(mCallback))
        } catch (e: Exception) {
            // Errors from parsing or building the request, such as an unusable url, are reported
            // here as -1.
            callback.onError(-1, e.message ?: "")
        }
    }

    /*
    * video share url ->
    * https://www.tiktokv.com/share/video/xxxxxxx/
    * */
    fun getNoWatermarkUrlFromVideoShareUrl(
        url: String,
        callback: VideoUrlCallback<String>
    ) {
        // The id is found synchronously, then the detail request and the final redirect request
        // run one after another, each started from the previous callback.
        try {
            val mCallback: VideoUrlCallback<String> = object : VideoUrlCallback<String> {
                override fun onSuccess(videoId: String) {
                    try {
                        getOriLink(formatVideoUrl(videoId), object : VideoUrlCallback<String> {
                            override fun onSuccess(originUrl: String) {
                                // The play address from the API is requested so that its redirect
                                // target becomes the result.
                                getLink(originUrl, callback)
                            }

                            override fun onError(errorCode: Int, errorMsg: String) {
                                callback.onError(errorCode, errorMsg)

                            }

                        })
                    } catch (e: Exception) {
                        callback.onError(-1, e.message ?: "")
                    }
                }

                override fun onError(errorCode: Int, errorMsg: String) {
                    callback.onError(errorCode, errorMsg)
                }

            }

            // indexOf gives -1 when "/video/" is absent, making i 6, so i >= 7 means the marker
            // was found.
            val i = url.indexOf("/video/") + 7
            var rest = if (i >= 7) url.substring(i) else ""
            var videoId = ""
            // Copies characters up to the first '?', e.g. "/video/123?lang=x" yields "123".
            for (ch in rest) {
                if (ch == '?') {
                    break
                }

                videoId += ch
            }
            GLog.d("videoId = $videoId")
            if (videoId.isNotEmpty()) {
                mCallback.onSuccess(videoId)
            } else {
                // An empty id, which also covers an empty input url, fails with -1 and no message.
                mCallback.onError(-1, "")
            }
        } catch (e: Exception) {
            callback.onError(-1, e.message ?: "")
        }
    }

    // =====================================================================
    //                            private
    // =====================================================================
    private fun formatVideoUrl(videoId: String): String {
        // The id goes into the query unencoded.
        return String.format("https://api-h2.tiktokv.com/aweme/v1/aweme/detail/?aweme_id=%s", videoId)
    }

    private fun getOriLink(url: String, callback: VideoUrlCallback<String>) {
        GLog.d("api url = $url")
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", "http")
            .header("Content-Type", "application/json")
            .build()

        client.newCall(request).enqueue(ApiResponseCallback(callback));
    }

    private fun getLink(originLink: String, callback: VideoUrlCallback<String>) {
        val request = Request.Builder()
            .url(originLink)
            .header("User-Agent", "http")
            .header("Content-Type", "application/json")
            .build()

        // OkHttp follows redirects by default, so the response belongs to the last hop.
        client.newCall(request).enqueue(RedirectUrlCallback(callback));
    }

    /**
     * Passes both results through unchanged.
     */
    class ForwardingUrlCallback(private val callback: VideoUrlCallback<String>) :
        VideoUrlCallback<String> {
        override fun onSuccess(videoUrl: String) {
            callback.onSuccess(videoUrl)
        }

        override fun onError(errorCode: Int, errorMsg: String) {
            callback.onError(errorCode, errorMsg)
        }

    }

    inner class ShareLinkCallback(private val callback: VideoUrlCallback<String>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            callback.onError(-1, e.message ?: "")
        }

        override fun onResponse(call: Call, response: Response) {
            if (response.isSuccessful) {
                val body = response.body()!!.string()
                val videoUrl = parseVideoUrl(body)
                if (videoUrl.isNotEmpty()) {
                    callback.onSuccess(videoUrl)
                } else {
                    callback.onError(-1, "")
                }
            } else {
                // A non-2xx reply is reported with its HTTP status code.
                callback.onError(response.code(), "")
            }
        }
    }

    class ApiResponseCallback(private val callback: VideoUrlCallback<String>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            callback.onError(-1, e.message ?: "")
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                if (response.isSuccessful) {
                    val resultBody = response.body()?.string() ?: ""
                    GLog.d("resultBody = $resultBody")
                    val jsonObject = JSONObject(resultBody)
                    // A missing key or a value of the wrong type throws here, and every such
                    // failure is reported as -1. Only the first entry of urlList is used.
                    val awemeDetail = jsonObject["aweme_detail"] as JSONObject
                    val video = awemeDetail["video"] as JSONObject
                    val playAddr = video["play_addr"] as JSONObject
                    val urlList = playAddr["url_list"] as JSONArray
                    GLog.d("download url = ${urlList[0]}")
                    // An empty url_list makes urlList[0] throw, which the catch reports as -1.
                    callback.onSuccess(urlList[0].toString())
                } else {
                    callback.onError(response.code(), "")
                }
            } catch (e: Exception) {
                callback.onError(-1, e.message.toString())
            }
        }
    }

    class RedirectUrlCallback(private val callback: VideoUrlCallback<String>) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            callback.onError(-1, e.message ?: "")
        }

        override fun onResponse(call: Call, response: Response) {
            // Only the final url is needed; closing the unread body frees the connection.
            response.close()
            if (response.isSuccessful) {
                // request() is the request that produced this response, so after redirects it
                // carries the final url.
                val location = response.request().url().toString()
                callback.onSuccess(location)
            } else {
                callback.onError(response.code(), "")
            }
        }
    }

    companion object {
        /**
         * Returns the text between the marker and the next closing `"],`, e.g.
         * `"video":{"urls":["V"],"x":1}` gives V. A body without the marker makes split[1] throw,
         * which yields "", and the caller treats that as an error.
         */
        private fun parseVideoUrl(result: String): String {
            return try {
                val split = result.split("\"video\":{\"urls\":[\"")
                val videoUrl = split[1].split("\"],")[0]
                videoUrl
            } catch (e: Exception) {
                ""
            }
        }
    }
}
