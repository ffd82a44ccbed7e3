/*
 * Groups RxJava disposables under a string key so that one call disposes all the work of a screen.
 */
package net.veldedor.videodownloaderapp.api

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** The running requests of each screen, under the screen's key, so they can be disposed together. */
object DisposableManager {

    private val disposables = HashMap<String, CompositeDisposable>()

    @Synchronized
    fun add(key: String, disposable: Disposable) {
        // The first add for a key creates that key's composite.
        disposables.getOrPut(key) { CompositeDisposable() }.add(disposable)
    }

    @Synchronized
    fun dispose(key: String) {
        // Removing the entry means a later add under the same key starts a fresh composite. An
        // already disposed composite would dispose new items at once.
        disposables.remove(key)?.dispose()
    }
}
