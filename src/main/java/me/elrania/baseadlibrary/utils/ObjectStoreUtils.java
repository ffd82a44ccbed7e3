/*
 * Looks up a string entry in a named private SharedPreferences file, Base64-decodes it and reads
 * one serialized object from the bytes. Callers get a plain Object and must check its type
 * themselves.
 */
package me.elrania.baseadlibrary.utils;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Reads objects that were stored as Base64 text of their Java serialization in a
 * SharedPreferences file (ProxyManager writes them that way).
 */
public final class ObjectStoreUtils {

    private ObjectStoreUtils() {
    }

    /**
     * Null when the entry is absent or cannot be decoded.
     */
    public static Object readObject(Context context, String prefsFileName, String key) {
        String encoded = context.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).getString(key, null);
        // An absent entry and an empty one both mean no object.
        if (encoded == null || encoded.isEmpty()) {
            return null;
        }
        try {
            // DEFAULT decoding accepts the unpadded, line-wrapped text the writer produces.
            byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
            // try-with-resources closes the stream even when readObject throws.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
