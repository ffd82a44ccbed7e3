/*
 * Looks each interface up through java.util.ServiceLoader with the interface's own class loader
 * and caches the first provider found.
 */
package me.vd.lib.service.loader

import java.util.concurrent.ConcurrentHashMap

/**
 * The interface registry: an interface maps to the implementation named in the main code's
 * META-INF/services/<interface name> file. Each interface gets one shared instance; one with no
 * binding gives null.
 */
object ServiceLoader {

    private val instances = ConcurrentHashMap<Class<*>, Any>()

    @JvmStatic
    fun <T> load(clazz: Class<T>): T? {
        instances[clazz]?.let { return clazz.cast(it) }
        val found = java.util.ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null
        // If two threads race, putIfAbsent keeps the first instance and both return it.
        return clazz.cast(instances.putIfAbsent(clazz, found as Any) ?: found)
    }
}
