/*
 * Reads device facts straight from the platform: the size and free space of the data partition
 * from StatFs, the Android id from secure settings, two root signs, and whether a tunnel-style
 * network interface is up. Every method is static and independent, and none keeps state between
 * calls.
 */
package net.shared.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceInfo {

    private DeviceInfo() {
    }

    /** Size of the data partition, in bytes. */
    public static long getTotalStorageSize() {
        // The block count times the block size; e.g. 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000 bytes, which the long getters hold without overflow.
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /** Free space on the data partition, in bytes. */
    public static long getAvailableStorageSize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Counts only the blocks open to apps, which can be fewer than all free blocks.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /** The device's Android id (the serial number is closed to apps); null without a context. */
    @SuppressLint("HardwareIds")
    public static String getDeviceSerial(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isRooted() {
        // Either sign is enough: a build signed with test keys, or a su binary in one of the
        // listed folders. The first hit returns true.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /** True while a VPN interface (tun or ppp) is up. */
    public static boolean isVpnActive() {
        // Any failure while listing or checking the interfaces gives false instead of an
        // exception.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // An interface counts only when it is up and its name has one of the prefixes;
                // e.g. tun0 or ppp0 match.
                if (nif.isUp() && (nif.getName().startsWith("tun") || nif.getName().startsWith("ppp"))) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }
}
