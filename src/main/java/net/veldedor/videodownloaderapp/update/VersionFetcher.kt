package net.veldedor.videodownloaderapp.update

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import net.veldedor.videodownloaderapp.MyApplication
import net.veldedor.videodownloaderapp.network.ApiClient
import net.veldedor.videodownloaderapp.network.BaseObserver

object VersionFetcher {

    /**
     * The request runs on Schedulers.io(), and observer receives the result on the main thread, so
     * it may touch UI. A missing deviceModel or country sends an empty string.
     */
    fun fetchVersion(observer: BaseObserver<String>) {
        ApiClient.getRxApi()
            .fetchAppConfig(
                MyApplication.getInstance().deviceModel?.country ?: "",
                2002,
                3
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(observer)
    }
}
