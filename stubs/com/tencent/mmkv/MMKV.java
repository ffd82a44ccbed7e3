/*
 * Stand-in for Tencent's MMKV (com.tencent:mmkv): its native library cannot load on the JVM that
 * runs the app here. A small key-value store with the public members the app calls, persisted in
 * the app's SharedPreferences file "mmkv.default".
 */
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

public class MMKV {

    private static Context appContext;
    private static MMKV defaultInstance;

    private final SharedPreferences store;

    private MMKV(SharedPreferences store) {
        this.store = store;
    }

    /**
     * Returns the root path that MMKV would use, but nothing is stored there, since the data go to
     * the SharedPreferences file instead.
     */
    public static String initialize(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        defaultInstance = null;
        return appContext.getFilesDir().getAbsolutePath() + "/mmkv";
    }

    public static synchronized MMKV defaultMMKV() {
        if (appContext == null) {
            throw new IllegalStateException("You should Call MMKV.initialize() first.");
        }
        if (defaultInstance == null) {
            defaultInstance = new MMKV(appContext.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE));
        }
        return defaultInstance;
    }

    public boolean encode(String key, boolean value) {
        return store.edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return store.edit().putInt(key, value).commit();
    }

    public boolean encode(String key, long value) {
        return store.edit().putLong(key, value).commit();
    }

    public boolean encode(String key, float value) {
        return store.edit().putFloat(key, value).commit();
    }

    public boolean encode(String key, double value) {
        return store.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
    }

    public boolean encode(String key, byte[] value) {
        return store.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).commit();
    }

    public boolean encode(String key, String value) {
        return store.edit().putString(key, value).commit();
    }

    /**
     * A key written with another type makes SharedPreferences throw ClassCastException here,
     * whereas MMKV reads the stored bytes without a type check.
     */
    public boolean decodeBool(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    public int decodeInt(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    public long decodeLong(String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    public String decodeString(String key, String defaultValue) {
        return store.getString(key, defaultValue);
    }
}
