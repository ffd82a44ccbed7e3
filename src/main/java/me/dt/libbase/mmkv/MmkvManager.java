package me.dt.libbase.mmkv;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mmkv.MMKV;

/**
 * Wrapper for using MMKV storage.
 */
public final class MmkvManager {

  /**
   * Singleton implementation
   */
  public static final class SingletonHolder {
    /**
     * Created eagerly when the holder class loads; every getInstance call returns this one object.
     */
    private static MmkvManager instance = new MmkvManager();

    public static MmkvManager getInstance() {
      return instance;
    }
  }

  public static MmkvManager getInstance() {
    return SingletonHolder.getInstance();
  }

  public static void init(Context context) {
    MMKV.a(context);
  }

  private MMKV mmkv;

  private MMKV getMmkv() {
    // TextUtils.isEmpty(null) is true, so this branch always runs and returns one MMKV, created on
    // first use and cached.
    if (TextUtils.isEmpty(null)) {
      if (mmkv == null) {
        mmkv = MMKV.b();
      }
      return mmkv;
    } else {
      return MMKV.a();
    }
  }

  /**
   * 存入MMKV
   *
   * @param key   键
   * @param value 值
   */
  public final void put(String key, Object value) {
    // Null values are dropped silently, so put never writes or removes a key for null.
    if (value == null) {
      return;
    }
    MMKV mmkv = getMmkv();
    // Boxed types are matched in this order; any other type is only logged and nothing is stored.
    if (value instanceof Boolean) {
      mmkv.encodeBool(mmkv.nativeHandle, key, (Boolean) value);
    } else if (value instanceof Integer) {
      mmkv.encodeInt(mmkv.nativeHandle, key, (Integer) value);
    } else if (value instanceof Long) {
      mmkv.encodeLong(mmkv.nativeHandle, key, (Long) value);
    } else if (value instanceof Float) {
      mmkv.encodeFloat(mmkv.nativeHandle, key, (Float) value);
    } else if (value instanceof Double) {
      this.mmkv.encodeDouble(this.mmkv.nativeHandle, key, (Double) value);
    } else if (value instanceof byte[]) {
      mmkv.encodeBytes(mmkv.nativeHandle, key, (byte[]) value);
    } else if (value instanceof String) {
      mmkv.encodeString(mmkv.nativeHandle, key, (String) value);
    } else {
      Log.e("MMKVManager", "the type of this value is not supported in MMKV,object: " + value.toString());
    }
  }

  /**
   * 读取布尔值，key为空时返回默认值
   */
  public final boolean getBoolean(String key, boolean defaultValue) {
    // A null or empty key skips storage and returns the default.
    if (!TextUtils.isEmpty(key)) {
      MMKV mmkv = getMmkv();
      return mmkv.decodeBool(mmkv.nativeHandle, key, defaultValue);
    } else {
      return defaultValue;
    }
  }

  /**
   * No default parameter here: a missing key or an empty key both give 0.
   */
  public final int getInt(String key) {
    if (!TextUtils.isEmpty(key)) {
      MMKV mmkv = getMmkv();
      return mmkv.decodeInt(mmkv.nativeHandle, key, 0);
    } else {
      return 0;
    }
  }

  public final long getLong(String key, long defaultValue) {
    if (!TextUtils.isEmpty(key)) {
      MMKV mmkv = getMmkv();
      return mmkv.decodeLong(mmkv.nativeHandle, key, defaultValue);
    } else {
      return defaultValue;
    }
  }

  public final String getString(String key, String defaultValue) {
    if (!TextUtils.isEmpty(key)) {
      MMKV mmkv = getMmkv();
      return mmkv.decodeString(mmkv.nativeHandle, key, defaultValue);
    } else {
      return defaultValue;
    }
  }

}
