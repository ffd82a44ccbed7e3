/*
 * Reads device facts once, at construction: name, model, brand, network addresses, OS, locale,
 * time zone, serial, country and emulator status. The unique id is built only if PermissionUtil
 * reports that permission is granted. Otherwise it stays empty until updateDeviceUniqueId runs
 * after the grant. The id is kept in MMKV under KEY_DEVICE_ID and copied to the file at
 * Constants.devInfoPath, so either store can restore the other.
 */
package net.veldedor.videodownloaderapp.model

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.io.File
import java.util.Random
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import me.dt.libbase.mmkv.MmkvManager
import me.dt.util.device.common.DeviceUtil
import me.vd.lib.download.utils.FileTypeUtils
import me.vd.lib.log.glog.GLog
import net.shared.util.DeviceInfo
import net.shared.device.util.StringHasher
import net.veldedor.videodownloaderapp.AppDataInitializer
import net.veldedor.videodownloaderapp.Constants
import net.veldedor.videodownloaderapp.util.PermissionUtil

class DeviceModel(context: Context) {
    var deviceName: String = ""
    var deviceUniqId: String = ""
    var deviceModel: String = ""
    var deviceBrand: String = ""
    var deviceIP: String = ""
    var deviceMac: String = ""
    var deviceOS: String = ""
    var deviceOSVersion: String = ""
    var language: String = ""
    var timeZone: String = ""
    var serial: String = ""
    var country: String = ""
    var isEmulator: Boolean


    init {
        deviceName = String.format(
            "%s_%s",
            Build.MANUFACTURER,
            Build.MODEL
        )

        // The first part is true or false for a screen size class of large or bigger, because
        // `and` binds tighter than `>=`. For example, a large screen gives "true_Maker_Model".
        deviceModel = String.format(
            "%s_%s_%s",
            context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE,
            Build.MANUFACTURER,
            Build.MODEL
        )

        deviceBrand = Build.BRAND
        deviceIP = DeviceUtil.ipAddress() ?: ""
        deviceMac = DeviceUtil.macAddress() ?: ""
        deviceOS = "Android"
        deviceOSVersion = Build.VERSION.RELEASE
        language = DeviceUtil.language() ?: ""
        timeZone = TimeZone.getDefault().id ?: ""
        serial = DeviceInfo.getDeviceSerial(context) ?: ""

        country = DeviceUtil.country() ?: ""
        isEmulator = DeviceUtil.isEmulator()

        if(PermissionUtil.isGranted()) {
            deviceUniqId = initDeviceId()
        }
    }

    /**
     * Wraps the unique id in a fixed prefix and suffix, so id abc gives And.abc.GP002.
     */
    val deviceId: String
        get() = "And.${deviceUniqId}.GP002"

    // Takes the stored id, else the one in the id file, else creates and stores a new one.
    private fun initDeviceId(): String {
        var deviceId: String? = MmkvManager.getInstance().getString("KEY_DEVICE_ID","")
        if (deviceId.isNullOrBlank()) {
            val file = File(Constants.devInfoPath)
            // If the file exists but reads blank, nothing is stored and an empty id is returned.
            if (file.exists()) {
                deviceId = FileTypeUtils.readFromFileUTF8(Constants.devInfoPath)
                if (!deviceId.isNullOrBlank()) {
                    MmkvManager.getInstance().put("KEY_DEVICE_ID", deviceId)
                }
            } else {
                // A new id hashes the country, time zone, a random UUID, the current time and a
                // number from 1 to 999999.
                deviceId = StringHasher.hash(
                    "${country}${timeZone}${UUID.randomUUID()}${System.currentTimeMillis()}${
                        Random().nextInt(999999) + 1
                    }"
                )
                MmkvManager.getInstance().put("KEY_DEVICE_ID", deviceId)
                writeDeviceIdToFile(deviceId)
            }
        } else {
            // Restores the file copy when only the stored value is left.
            writeDeviceIdToFile(deviceId)
        }
        return deviceId ?: ""
    }

    private fun writeDeviceIdToFile(deviceId: String) {
        val file = File(Constants.devInfoPath)
        // Writes only when the file is missing, so an existing file is never overwritten. The
        // write runs on an IO coroutine, so this call returns before it finishes.
        if (!file.exists()) {
            GlobalScope.launch(Dispatchers.IO) {
                FileTypeUtils.writeToFile(deviceId, Constants.devInfoPath)
            }
        }
    }

    fun updateDeviceUniqueId() {
        // Acts only while the id is still empty, so a filled deviceUniqId skips both the rebuild
        // and the tracker setup.
        if (PermissionUtil.isGranted() && deviceUniqId.isEmpty()) {
            GLog.d("updateDeviceUniqueId")
            deviceUniqId = initDeviceId()
            AppDataInitializer()
            AppDataInitializer.initDataTracker()
        }
    }
}
