/*
 * Prepares each test's backend. ApiStandIn drops the cached store and API clients, copies the stub
 * data into the cache folder, starts an ApiServer over it and stores its address as KEY_HOST.
 * waitFor polls the main looper until a condition holds. A test makes one ApiStandIn before
 * starting any activity and calls stop when done.
 */
package net.veldedor.videodownloaderapp

import apiserver.ApiServer
import me.dt.libbase.mmkv.MmkvManager
import net.veldedor.videodownloaderapp.model.vo.AppConfigVO
import net.veldedor.videodownloaderapp.network.ApiClient
import net.veldedor.videodownloaderapp.util.PermissionUtil
import org.robolectric.RuntimeEnvironment
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The API server stand-in over a fresh copy of stubs/data, for one test. The store and the API
 * clients the app caches for the whole process are dropped first, so each test's application
 * reads its own MMKV store and its own server's KEY_HOST, and the config and risk-ad ids the app keeps start empty.
 */
class ApiStandIn {
    val data = File(RuntimeEnvironment.getApplication().cacheDir, "api")
    val server: ApiServer

    init {
        MmkvManager::class.java.getDeclaredField("mmkv").apply { isAccessible = true }.set(MmkvManager.getInstance(), null)
        for (name in listOf("rxApi", "coroutineApi", "retrofitRx", "retrofitCoroutines")) {
            ApiClient::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        MyApplication.appConfig = AppConfigVO()
        MyApplication.setIdList(null)
        // stubs/data is read relative to the working directory; overwrite replaces the previous
        // test's copies.
        File("stubs/data").copyRecursively(data, overwrite = true)
        server = ApiServer(data)
        MmkvManager.getInstance().put("KEY_HOST", server.baseUrl())
        // Grants every permission PermissionUtil lists; a test that needs them refused denies them
        // again itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PermissionUtil.getPermissions())
    }

    fun stop() = server.stop()
}

/** Idles the main looper until [done] holds (network and IO run on their own threads); false after 5 s. */
fun waitFor(done: () -> Boolean): Boolean {
    // 100 rounds with 50 ms of sleep give about five seconds.
    for (i in 0 until 100) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(50)
    }
    return false
}
