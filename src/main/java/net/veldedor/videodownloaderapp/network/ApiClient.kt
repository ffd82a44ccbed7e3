/*
 * Builds and caches the app's Retrofit service interfaces: a ConfigRegisterApi with RxJava2 call
 * adapters and a FeedbackAdApi with coroutine adapters. Each getter creates its OkHttpClient and
 * Retrofit on first use from the host stored under KEY_HOST. Both clients share HeaderInterceptor,
 * which stamps every request with the headers from addCommonHeaders. For https hosts the clients
 * use a TLS socket factory backed by the platform's default trust manager and the default hostname
 * check.
 */
package net.veldedor.videodownloaderapp.network

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import me.dt.libbase.mmkv.MmkvManager
import me.dt.util.system.locale.LocaleUtils
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.api.ConfigRegisterApi
import net.veldedor.videodownloaderapp.api.FeedbackAdApi
import net.veldedor.videodownloaderapp.model.DeviceModel
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.security.KeyStore
import java.security.SecureRandom
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object ApiClient {

    /**
     * Each cached instance is created once and reused; nothing here resets them, so a later change
     * to KEY_HOST does not reach an API that is already built.
     */
    private var retrofitRx: Retrofit ?=null
    private var retrofitCoroutines: Retrofit ?=null

    /**
     * Holds whichever client was built last; each Retrofit instance keeps its own reference.
     */
    private var okHttpClient: OkHttpClient?=null

    private var coroutineApi: FeedbackAdApi?=null

    private val headerInterceptor = HeaderInterceptor

    private var rxApi: ConfigRegisterApi?=null

    /**
     * Initialising the factory with a null KeyStore makes it use the system's default trusted CA
     * certificates; the first X509TrustManager it offers is taken, and first() throws if there is
     * none.
     */
    private val defaultTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }


    // Checks the server's host name against its certificate.
    private object DefaultHostnameVerifier : HostnameVerifier {
        override fun verify(hostname: String?, sslSession: SSLSession?): Boolean {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession)
        }
    }

    /**
     * Runs as an application interceptor: it copies the outgoing request's headers, appends the
     * common ones and forwards a rebuilt request, so every call through either client carries
     * them.
     */
    private object HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest: Request = chain.request()
            val builder: Headers.Builder = originalRequest.headers().newBuilder()
            addCommonHeaders(builder)
            val updateRequest: Request = originalRequest.newBuilder()
                .headers(builder.build())
                .build()
            return chain.proceed(updateRequest)
        }
    }


    /**
     * Returns null, after logging, when the TLS context cannot be created or initialised; the
     * getters apply !! to the result, so https setup needs this to succeed.
     */
    private fun createSslSocketFactory(): SSLSocketFactory? {
        var sSLSocketFactory: SSLSocketFactory? = null
        val sslcontext: SSLContext
        try {
            sslcontext = SSLContext.getInstance("TLS")
            sslcontext.init(null, arrayOf<TrustManager>(defaultTrustManager), SecureRandom())
            sSLSocketFactory = sslcontext.socketFactory
        } catch (e: java.lang.Exception) {
            GLog.d("init ssl error = ${e.message}")
        }
        return sSLSocketFactory
    }



    fun getRxApi(): ConfigRegisterApi {
        if (rxApi == null) {
            // The host is read only while the API is not yet cached. The https branch is chosen by
            // a substring test on the whole host string. Retrofit rejects a base URL that does not
            // end in '/', which the default meets.
            var host = MmkvManager.getInstance().getString(
                "KEY_HOST",
                "https://cdn.example/vu/"
            )
            if (retrofitRx == null) {
                val builder = OkHttpClient.Builder()
                builder.addInterceptor(headerInterceptor)
                if (host.contains("https")) {
                    builder.sslSocketFactory(createSslSocketFactory()!!, defaultTrustManager)
                    builder.hostnameVerifier(DefaultHostnameVerifier)
                }
                okHttpClient = builder.build()
                retrofitRx = Retrofit.Builder()
                    .client(okHttpClient!!)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(host)
                    .build()
            }
            rxApi = retrofitRx!!.create<ConfigRegisterApi>((ConfigRegisterApi::class.java))
        }
        return rxApi!!
    }

    fun getCoroutineApi(): FeedbackAdApi {
        if (coroutineApi == null) {
            // Same host lookup and TLS setup as getRxApi, but with a separate Retrofit that adapts
            // calls for coroutines.
            var host = MmkvManager.getInstance().getString(
                "KEY_HOST",
                "https://cdn.example/vu/"
            )
            if (retrofitCoroutines == null) {
                val builder = OkHttpClient.Builder()

                builder.addInterceptor(headerInterceptor)
                if (host.contains("https")) {
                    builder.sslSocketFactory(createSslSocketFactory()!!, defaultTrustManager)
                    builder.hostnameVerifier(DefaultHostnameVerifier)
                }
                okHttpClient = builder.build()
                retrofitCoroutines = Retrofit.Builder()
                    .client(okHttpClient!!)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(CoroutineCallAdapterFactory.invoke())
                    .baseUrl(host)
                    .build()
            }
            coroutineApi = retrofitCoroutines!!.create(FeedbackAdApi::class.java)
        }
        return coroutineApi!!
    }

    fun addCommonHeaders(builder: Headers.Builder) {
        // add appends rather than replaces, so a request that already carries one of these headers
        // ends up with both values.
        builder.add("User-Agent", "okhttp/3.12.0")
        builder.add("language", LocaleUtils.getLanguage())
        builder.add("country", LocaleUtils.getCountry())
        var myApplication = MyApplication.getInstance()
        var deviceInfo: DeviceModel? = myApplication.deviceModel
        builder.add("versionCode", "1.0.8")
        builder.add("appType", "tiktokdownloader")
        // deviceId is sent only once the application has a device model; requests made earlier go
        // out without it.
        if (deviceInfo != null) {
            builder.add("deviceId", deviceInfo.deviceId)
        }
    }
}
