/*
 * Reads device facts from network interfaces, the default locale and Build fields. Interface reads
 * go through interfaces(), which keeps only interfaces that are up and turns any exception into an
 * empty list, so ipAddress and macAddress give null instead of throwing.
 */
package me.dt.util.device.common

import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

object DeviceUtil {

    /** The first IPv4 address of an interface that is up, other than loopback. */
    fun ipAddress(): String? = interfaces().flatMap { Collections.list(it.inetAddresses) }
        .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }?.hostAddress

    /** The MAC address of wlan0, or of the first interface that has one. */
    fun macAddress(): String? {
        // Sorting on the boolean puts wlan0 first, and the stable sort keeps the other interfaces
        // in system order.
        val nif = interfaces().sortedByDescending { it.name == "wlan0" }.firstOrNull { it.hardwareAddress != null }
        // Each byte becomes two uppercase hex digits, e.g. byte -1 becomes FF, and the pairs are
        // joined with colons.
        return nif?.hardwareAddress?.joinToString(":") { "%02X".format(it) }
    }

    fun language(): String? = Locale.getDefault().language

    fun country(): String? = Locale.getDefault().country

    /**
     * True as soon as any one of the substring tests matches.
     */
    fun isEmulator(): Boolean = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
        Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
        Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu") || Build.PRODUCT.contains("sdk")

    private fun interfaces(): List<NetworkInterface> = try {
        Collections.list(NetworkInterface.getNetworkInterfaces()).filter { it.isUp }
    } catch (e: Exception) {
        emptyList()
    }
}
