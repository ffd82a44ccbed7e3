/*
 * Holds app-wide paths on shared storage and the link to the guide page, built once when the
 * object is first used.
 */
package net.veldedor.videodownloaderapp

import android.os.Environment

/**
 * Every path is built on externalStorageRoot, which already ends with a slash, so the others only
 * append folder names.
 */
object Constants {

    /** The shared storage root, ending with '/'. */
    @Suppress("DEPRECATION")
    val externalStorageRoot: String = Environment.getExternalStorageDirectory().absolutePath + "/"

    /** WhatsApp's folder of viewed statuses. */
    val whatsAppStatusesDir: String = externalStorageRoot + "WhatsApp/Media/.Statuses/"

    /** The file that keeps the device id across reinstalls. */
    val devInfoPath: String = externalStorageRoot + ".vdinfo/device_id"

    /** The instructions page. */
    const val HTML_GUIDE_INTRODUCTION = "https://docs.example/Guide/Introduction"
}
