/*
 * Holds the one OkHttp client shared by the download library and uses it to fetch a URL's response
 * headers without a body. requestUrlHeaderInfo parses the URL, builds a HEAD request and enqueues
 * it. The OkHttp callback then folds every outcome into HeaderInfoCallback's two methods, so
 * callers handle errors in one place.
 */
package me.vd.lib.download.utils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import me.vd.lib.log.glog.GLog;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DownloadUtils {

    /**
     * Built once at class load. A connect waits up to 15 s and each read up to 30 s; redirects are
     * followed, so the headers come from the final target.
     */
    private static final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .followRedirects(true)
            .build();

    private DownloadUtils() {
    }

    /** The client every request of the download library goes through. */
    public static OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Asks the server for the URL's response headers (HEAD request with the given request headers).
     * The callback runs on an OkHttp thread: onResponse with the headers for a 2xx answer,
     * onFailure for a network error or any other status.
     */
    public static void requestUrlHeaderInfo(String url, Headers headers, final HeaderInfoCallback callback) {
        // HttpUrl.parse gives null for text that is not an http or https URL; such input, like
        // null, is only logged, and neither callback method runs.
        HttpUrl httpUrl = url == null ? null : HttpUrl.parse(url);
        if (httpUrl == null) {
            GLog.e("requestUrlHeaderInfo: not an http(s) url: " + url);
            return;
        }
        Request request = new Request.Builder()
                .url(httpUrl)
                .headers(headers == null ? new Headers.Builder().build() : headers)
                .head()
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (response.isSuccessful()) {
                        callback.onResponse(call, response.headers());
                    } else {
                        // A non-2xx status becomes an IOException, e.g. a 404 arrives as onFailure
                        // with "HTTP 404 for <url>".
                        callback.onFailure(call, new IOException("HTTP " + response.code() + " for " + call.request().url()));
                    }
                } finally {
                    // Closing in finally frees the connection even when the callback throws.
                    response.close();
                }
            }
        });
    }

    public interface HeaderInfoCallback {
        void onResponse(Call call, Headers headers);

        void onFailure(Call call, IOException e);
    }
}
