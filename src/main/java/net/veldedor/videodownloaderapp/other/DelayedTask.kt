/*
 * Runs a callback once on the Android main thread after a fixed delay, using an RxJava timer
 * counted on the computation scheduler. The subscription is kept so that cancel can dispose it,
 * and completion or error also clears it.
 */
package net.veldedor.videodownloaderapp.other

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class DelayedTask(private val delayMillis: Long) {
    private var disposable: Disposable? = null

    interface Callback {
        fun onTimeout()
    }

    /**
     * Calling cancel before the delay ends stops onTimeout; a null callback just lets the timer
     * run out.
     */
    fun schedule(callback: Callback? = null) {
        Observable.timer(delayMillis, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onNext(t: Long) {
                    callback?.onTimeout()
                }

                override fun onComplete() {
                    cancel()
                }

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onError(e: Throwable) {
                    cancel()
                }
            })
    }

    /**
     * Disposing drops any pending tick; calling this again, or before schedule, does nothing.
     */
    fun cancel() {
        disposable?.dispose()
        disposable = null
    }

}
