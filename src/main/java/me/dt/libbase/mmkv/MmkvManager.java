/*
 * Wraps MMKV key-value storage behind one process-wide instance. init must run before any read or
 * write, because the storage handle is fetched lazily on first access and then reused. put stores
 * a value according to its runtime type, while the typed getters return the caller's default, or 0
 * for ints, when the key is empty or holds no value.
 */
package me.dt.libbase.mmkv;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import org.json.JSONObject;

/**
 * Wrapper for using MMKV storage.
 */
public final class MmkvManager {

  /**
   * Singleton implementation
   */
  public static final class SingletonHolder {
    /**
     * Created eagerly when the holder class is first loaded, so every caller shares this one
     * manager.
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
    MMKV.initialize(context);
  }

  private MMKV mmkv;

  /**
   * Fetches the default MMKV instance on first use and caches it in the field, so later calls
   * reuse it.
   */
  private MMKV getMmkv() {
    if (TextUtils.isEmpty(null)) {
      if (mmkv == null) {
        mmkv = MMKV.defaultMMKV();
      }
      return mmkv;
    } else {
      return MMKV.defaultMMKV();
    }
  }

  /**
   * 存入MMKV
   *
   * @param key   键
   * @param value 值
   */
  public final void put(String key, Object value) {
    // A null value is ignored, so it neither stores anything nor clears an earlier value under the
    // key.
    if (value == null) {
      return;
    }
    MMKV mmkv = getMmkv();
    // Boxed types are matched in this order (a JSONObject is stored as its text); any other type
    // is only logged and nothing is stored.
    if (value instanceof Boolean) {
      mmkv.encode(key, (Boolean) value);
    } else if (value instanceof Integer) {
      mmkv.encode(key, (Integer) value);
    } else if (value instanceof Long) {
      mmkv.encode(key, (Long) value);
    } else if (value instanceof Float) {
      mmkv.encode(key, (Float) value);
    } else if (value instanceof Double) {
      this.mmkv.encode(key, (Double) value);
    } else if (value instanceof byte[]) {
      mmkv.encode(key, (byte[]) value);
    } else if (value instanceof String) {
      mmkv.encode(key, (String) value);
    } else if (value instanceof JSONObject) {
      mmkv.encode(key, value.toString());
    } else {
      Log.e("MMKVManager", "the type of this value is not supported in MMKV,object: " + value.toString());
    }
  }

  /**
   * 读取布尔值，key为空时返回默认值
   */
  public final boolean getBoolean(String key, boolean defaultValue) {
    // An empty or null key never reaches MMKV and yields the given default.
    if (!TextUtils.isEmpty(key)) {
      MMKV mmkv = getMmkv();
      return mmkv.decodeBool(key, defaultValue);
    } else {
      return defaultValue;
    }
  }

  /**
   * Returns 0 both for an empty key and for a key with no stored int, so callers cannot tell these
   * cases from a stored 0.
   */
  public final int getInt(String key) {
    if (!TextUtils.isEmpty(key)) {
      MMKV mmkv = getMmkv();
      return mmkv.decodeInt(key, 0);
    } else {
      return 0;
    }
  }

  public final long getLong(String key, long defaultValue) {
    if (!TextUtils.isEmpty(key)) {
      MMKV mmkv = getMmkv();
      return mmkv.decodeLong(key, defaultValue);
    } else {
      return defaultValue;
    }
  }

  public final String getString(String key, String defaultValue) {
    if (!TextUtils.isEmpty(key)) {
      MMKV mmkv = getMmkv();
      return mmkv.decodeString(key, defaultValue);
    } else {
      return defaultValue;
    }
  }

}
