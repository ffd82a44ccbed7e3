/*
 * Debug log gate: each call checks NativeAdLibManager.isDebug() at that moment, so switching debug
 * on or off takes effect for the next message.
 */
package me.dt.nativeadlibary.util;

import android.util.Log;

import me.dt.nativeadlibary.config.NativeAdLibManager;

/**
 * Debug log of the native ad library; silent unless the library was started with setDebug(true).
 */
public final class L {

    private L() {
    }

    public static void d(String tag, String msg) {
        if (NativeAdLibManager.isDebug()) {
            Log.d(tag, msg);
        }
    }
}
