/*
 * Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent): records the calls the
 * app makes in the log (tag "FlurryAgent") and sends nothing.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void setUserId(String userId) {
        Log.i(TAG, "setUserId " + userId);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        Log.i(TAG, "logEvent " + eventName + " " + parameters);
    }

    public static final class UserProperties {
        private UserProperties() {
        }

        public static void add(String propertyName, String propertyValue) {
            Log.i(TAG, "UserProperties.add " + propertyName + "=" + propertyValue);
        }
    }

    public static final class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * Ignores context and apiKey and only logs, whereas Flurry's build starts its session for
         * that API key.
         */
        public void build(Context context, String apiKey) {
            Log.i(TAG, "build logEnabled=" + logEnabled);
        }
    }
}
