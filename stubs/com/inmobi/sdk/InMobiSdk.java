/*
 * Stand-in for the InMobi SDK (com.inmobi.sdk / com.inmobi.ads): only the members the ad adapters
 * call. No network: a load reports onAdLoadFailed (NO_FILL) unless a test has called
 * InMobiSdk.setFill(true); a shown ad reports will display -> displayed -> rewards unlocked ->
 * dismissed at once. Callbacks arrive on the main looper.
 */
package com.inmobi.sdk;

import android.content.Context;

import org.json.JSONObject;

public final class InMobiSdk {
    private static boolean fill;
    private static String accountId;
    private static LogLevel logLevel = LogLevel.NONE;

    public enum LogLevel {
        NONE, ERROR, DEBUG
    }

    private InMobiSdk() {
    }

    /**
     * For tests only: whether loads fill (default false, no fill).
     */
    public static void setFill(boolean fill) {
        InMobiSdk.fill = fill;
    }

    public static boolean isFill() {
        return fill;
    }

    /**
     * Only stores accountId and ignores context and consentObject, whereas InMobi's init starts
     * the SDK with that consent.
     */
    public static void init(Context context, String accountId, JSONObject consentObject) {
        InMobiSdk.accountId = accountId;
    }

    public static boolean isInitialized() {
        return accountId != null;
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
