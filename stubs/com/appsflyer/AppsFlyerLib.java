/*
 * Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib): records the calls the app makes in
 * the log (tag "AppsFlyerLib") and sends nothing; with no server, no conversion data arrives.
 */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        Log.i("AppsFlyerLib", "init listener=" + (listener != null));
        return this;
    }

    public void startTracking(Application application) {
        Log.i("AppsFlyerLib", "startTracking " + application.getPackageName());
    }
}
