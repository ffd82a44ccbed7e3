/*
 * Base RxJava observer for API calls that unwraps a BaseResponse envelope. Successful responses go
 * to onSuccess with the payload, and others go to onSystemError, which by default shows the server
 * message as a toast.
 */
package net.veldedor.videodownloaderapp.network

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import net.shared.util.ToastUtils
import me.vd.lib.log.glog.GLog
import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.api.DisposableManager
import net.veldedor.videodownloaderapp.model.BaseResponse

open class BaseObserver<T>(private val context: Context? = null) : Observer<Any> {
    /**
     * With a context, the subscription is registered with DisposableManager under the context's
     * class name; without one it is not tracked.
     */
    override fun onSubscribe(d: Disposable) {
        context?.let {
            DisposableManager.add(context::class.java.toString(),d)
        }
    }

    override fun onNext(response: Any) {
        val mResponse = response as BaseResponse<T>
        // Serialised and parsed again only to log the response as JSON.
        val json = Gson().toJson(mResponse)
        val jsonParser = JsonParser()
        GLog.i("BaseObserver  "+jsonParser.parse(json).toString())
        if (mResponse.isSuccess) {
            onSuccess(mResponse.data)
        } else {
            onSystemError(mResponse.result,mResponse.msg)
        }
    }

    /**
     * Transport and parsing errors are only logged and never reach onSuccess or onSystemError.
     */
    override fun onError(e: Throwable) {
        GLog.i("BaseObserver  "+e.toString())
    }

    override fun onComplete() {
        GLog.i("BaseObserver  complete")
    }

    open fun onSuccess(data: T?) {}

    open fun onSystemError(result:Int?,error: String) {
        ToastUtils.showToast(MyApplication.getInstance(),error)
    }
}
