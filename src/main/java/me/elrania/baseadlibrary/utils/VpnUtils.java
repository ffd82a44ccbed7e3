/*
 * Asks ConnectivityManager for the capabilities of the active network and reports true only when
 * they include the VPN transport.
 */
package me.elrania.baseadlibrary.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Whether the active network goes through a VPN.
 */
public final class VpnUtils {

    private VpnUtils() {
    }

    public static boolean isVpnConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            Network network = cm.getActiveNetwork();
            // With no active network there are no capabilities, and a missing service, network or
            // capabilities object all read as not connected.
            NetworkCapabilities capabilities = network == null ? null : cm.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state cannot be read.
            return false;
        }
    }
}
