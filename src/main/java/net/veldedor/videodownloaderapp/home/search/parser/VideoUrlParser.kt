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
    val httpClient: OkHttpClient

    class CallbackForwarder(private val callback: VideoParseCallback<String?>) : VideoParseCallback<String> {
        override fun onSuccess(str: String) {
            this.callback.onSuccess(str)
        }

        override fun onError(i: Int, str: String) {
            this.callback.onError(i, str)
        }
    }

    /**
     * The first step yields an aweme id, which is appended to the detail endpoint. The JSON reply
     * is then handled by AwemeResponseCallback, and failures from either step reach the same
     * callback.
     */
    class AwemeDetailCallback(private val parser: VideoUrlParser, private val callback: VideoParseCallback<String?>) : VideoParseCallback<String> {
        override fun onSuccess(str: String) {
            try {
                val str2 = detailApiUrl + str
                GLog.d("api url = $str2")
                this.parser.httpClient.newCall(Request.Builder().url(str2).addHeader("User-Agent", "http").addHeader("Content-Type", "application/json").build()).enqueue(AwemeResponseCallback(this.callback))
            } catch (e: Exception) {
                this.callback.onError(-1, e.message?:"")
            }
        }

        override fun onError(i: Int, str: String) {
            this.callback.onError(i, str)
        }
    }

    class VideoPageCallback(private val parser: VideoUrlParser, private val callback: VideoParseCallback<String?>) : Callback {
        override fun onFailure(eVar: Call, iOException: IOException) {
            this.callback.onError(-1, iOException?.message?:"")
        }

        @Throws(IOException::class)
        override fun onResponse(eVar: Call, abVar: Response) {
            if (!abVar.isSuccessful) {
                this.callback.onError(abVar.code(), "")
                return
            }
            // An empty result means neither marker was found in the page, so it is reported as
            // error -1 rather than success.
            val extractVideoUrl = VideoUrlParser.extractVideoUrl(abVar.body()!!.string())
            if (extractVideoUrl.length > 0) {
                this.callback.onSuccess(extractVideoUrl)
            } else {
                this.callback.onError(-1, "")
            }
        }
    }

    class AwemeResponseCallback(private val callback: VideoParseCallback<String?>) : Callback {
        override fun onFailure(bVar: Call, iOException: IOException) {
            this.callback.onError(-1, iOException?.message?:"")
        }

        override fun onResponse(bVar: Call, aVar: Response) {
            try {
                if (!aVar.isSuccessful) {
                    GLog.e("geterror = " + aVar.code())
                    this.callback.onError(aVar.code(), "")
                    return
                }
                val str = aVar.body()?.string() ?: ""
                GLog.d("resultBody = $str")
                // A missing key or an unexpected type throws and is reported as -1, and so does an
                // empty url_list. Only the first entry of url_list is returned.
                val jSONArray = (((JSONObject(str)["aweme_detail"] as JSONObject)["video"] as JSONObject)["play_addr"] as JSONObject)["url_list"] as JSONArray
                GLog.d("download url = " + jSONArray[0])
                this.callback.onSuccess(jSONArray[0].toString())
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
        httpClient.newCall(Request.Builder().url(url).addHeader("User-Agent", "http").build())
            .enqueue(VideoPageCallback(this, callback))
    }

    companion object {
        /** The detail endpoint the aweme id is appended to (settable, e.g. to a local stand-in). */
        @JvmStatic
        var detailApiUrl = "https://api-h2.tiktokv.com/aweme/v1/aweme/detail/?aweme_id="

        /**
         * The "video urls" marker is tried first and "downloadAddr" is the fallback. Indexing [1]
         * throws when a marker is absent, which moves on to the next attempt. The raw text between
         * the markers is returned without undoing JSON escapes. For example,
         * ..."downloadAddr":"X","y... gives X, and "" when both markers fail.
         */
        fun extractVideoUrl(str: String): String {
            return try {
                str.split("\"video\":{\"urls\":[\"")[1].split("\"],")[0]
            } catch (unused: Exception) {
                return try {
                    str.split("\"downloadAddr\":\"")[1].split("\",\"")[0]
                } catch (unused: Exception) {
                    return ""
                }
            }
        }
    }
}
