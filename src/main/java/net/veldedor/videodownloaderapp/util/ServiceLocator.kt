/*
 * Gives several names for one lookup; each returns ServiceLoader's implementation of the
 * interface, or null.
 */
package net.veldedor.videodownloaderapp.util

import me.vd.lib.service.loader.ServiceLoader

/** The app's names for the one interface registry, [ServiceLoader]. */
object ServiceLocator {

    val instance get() = this

    fun <T> getService(clazz: Class<T>): T? = ServiceLoader.load(clazz)

    fun <T> get(clazz: Class<T>): T? = ServiceLoader.load(clazz)

    fun <T> findService(clazz: Class<T>): T? = ServiceLoader.load(clazz)
}

/**
 * The same lookup as an extension: IDataTracker::class.java.get().
 */
fun <T> Class<T>.get(): T? = ServiceLoader.load(this)
