/*
 * Registers the current user again on every broadcast, without reading the intent or context.
 */
package net.veldedor.videodownloaderapp.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.veldedor.videodownloaderapp.user.CurrentUserHelper

class NetworkBroadcast : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        CurrentUserHelper.getInstance().register()
    }
}
