/*
 * Gathers app and device identity for requests. The constructor reads fixed identifiers once, and
 * initClientInfo later fills the emulator, root and VPN flags and the client time. Those four stay
 * 0 until initClientInfo runs, so call it just before sending to get a current time.
 */
package net.veldedor.videodownloaderapp.model.vo.request

import android.os.Build
import android.provider.Settings
import me.dt.util.device.common.DeviceUtil
import net.shared.util.DeviceInfo
import net.veldedor.videodownloaderapp.MyApplication

class ClientInfo {
    var appId: String
    var appVersion: String
    var deviceId: String
    var manufacture: String
    var platform: String
    var serialNumber: String
    var mac: String
    var deviceOriginalId: String

    var isSimulator = 0
    var rooted = 0
    var connectedVPN = 0
    var clientTime: Long = 0

    init {
        val application = MyApplication.getInstance()
        appId = application.packageName
        appVersion = "1.0.8"
        deviceId = MyApplication.getInstance().deviceModel.deviceId
        manufacture = Build.MANUFACTURER
        platform = "And"
        // A null serial, MAC or ANDROID_ID lookup is replaced with an empty value, so none of
        // these fields is ever null.
        serialNumber = DeviceInfo.getDeviceSerial(MyApplication.getInstance()) ?: ""
        mac = DeviceUtil.macAddress() ?: ""
        deviceOriginalId = Settings.System.getString(
            MyApplication.getInstance().contentResolver,
            Settings.Secure.ANDROID_ID
        ) ?: ""
    }

    fun initClientInfo(){
        // Each check is sent as 1 or 0 rather than as a boolean.
        isSimulator = if (DeviceUtil.isEmulator()) 1 else 0
        rooted = if (DeviceInfo.isRooted()) 1 else 0
        connectedVPN = if (DeviceInfo.isVpnActive()) 1 else 0
        clientTime = System.currentTimeMillis()
    }
}
