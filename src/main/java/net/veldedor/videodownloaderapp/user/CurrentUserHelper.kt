/*
 * Registers this device with the server once and keeps the returned user id in MMKV. [userId]
 * reads MMKV on every access instead of caching the id. [register] builds a request signed over
 * the device id and app type, and a flag held until the call ends stops a second registration from
 * starting meanwhile. The last method turns attribution data into string parameters for the data
 * tracker.
 */
package net.veldedor.videodownloaderapp.user

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.dt.libbase.mmkv.MmkvManager
import me.vd.lib.log.api.IDataTracker
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.model.vo.UserVO
import net.veldedor.videodownloaderapp.model.vo.request.RequestRegisterSign
import net.veldedor.videodownloaderapp.network.ApiClient
import net.veldedor.videodownloaderapp.network.BaseObserver
import net.veldedor.videodownloaderapp.util.RequestSigner
import net.veldedor.videodownloaderapp.util.ServiceLocator

/** The signed-up user of this device: registered once with the server, id kept in MMKV. */
class CurrentUserHelper private constructor() {

    companion object {
        private const val KEY_USER_ID = "KEY_USER_ID"
        /**
         * Created with the companion, so getInstance always returns this one object.
         */
        private val instance = CurrentUserHelper()

        fun getInstance() = instance
    }

    /**
     * Written from two threads: it is set on the caller's thread and cleared in doFinally on the
     * main thread.
     */
    @Volatile
    private var registering = false

    /** The server's id of this user; 0 until registered. */
    val userId: Long
        get() = MmkvManager.getInstance().getLong(KEY_USER_ID, 0L)

    /**
     * Registers the device (signed with its device id) unless it already has a user id or a
     * registration is under way; the answer's user id is stored.
     */
    fun register() {
        // A stored id of 0 means unregistered, so once an answer has been stored, every later call
        // returns here.
        if (userId != 0L || registering) return
        registering = true
        val request = RequestRegisterSign()
        val params = hashMapOf("deviceId" to request.clientInfo.deviceId, "appType" to request.appType.toString())
        request.nonceStr = RequestSigner.randomNonce()
        request.timestamp = System.currentTimeMillis()
        // The signature covers the same deviceId and appType pairs plus the nonce and timestamp,
        // so those two must be assigned before this line.
        request.sign = RequestSigner.sign(params, request.clientInfo.deviceId, request.nonceStr, request.timestamp.toString())
        // Sends the call on an io thread and handles its answer on the main thread. doFinally
        // clears the flag after success and after error, so a failed call lets register be tried
        // again.
        ApiClient.getRxApi().registerUser(request.requestBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { registering = false }
            .subscribe(object : BaseObserver<UserVO>() {
                override fun onSuccess(data: UserVO?) {
                    // A null body stores nothing, and the user stays at id 0.
                    data?.let { MmkvManager.getInstance().put(KEY_USER_ID, it.userId) }
                }

                override fun onError(e: Throwable) {
                    GLog.e("register failed: " + e.message)
                }
            })
    }

    /** Sends the install's attribution (AppsFlyer's conversion data) to the app's analytics. */
    fun reportToAppsFlyer(map: Map<String, Any>) {
        // Values of any type become strings through toString, and the linked map keeps the order
        // in which the input is iterated.
        val params = LinkedHashMap<String, String>()
        for ((key, value) in map) params[key] = value.toString()
        // Nothing is logged when no IDataTracker is registered.
        ServiceLocator.getService(IDataTracker::class.java)?.logEvent("appsflyer_conversion", params)
    }
}
