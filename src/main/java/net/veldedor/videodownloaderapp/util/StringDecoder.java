/*
 * Turns Base64 text back into strings, either plainly or after undoing a byte-wise XOR with a
 * fixed key. decodeBase64 returns an empty string for null or empty input, while decodeXorBase64
 * has no null check on its input.
 */
package net.veldedor.videodownloaderapp.util;

import android.util.Base64;

public final class StringDecoder {

    public static String decodeXorBase64(String base64String) {
        return new String(xorWithKey(Base64.decode(base64String.getBytes(), Base64.DEFAULT), "xfa1i131gadfafae".getBytes()));
    }

    public static String decodeBase64(String base64String) {
        if (base64String == null || base64String.isEmpty())
            return "";

        return new String(Base64.decode(base64String.getBytes(), Base64.DEFAULT));
    }

    // XORs each byte with the repeating key and with the low byte of its index
    private static byte[] xorWithKey(byte[] data, byte[] key) {
        if (data == null || data.length == 0 || key == null || key.length == 0)
            return data;

        int len = data.length, len2 = key.length;
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
            out[i] = (byte) (data[i] ^ key[i % len2] ^ (i & 255));
        return out;
    }
}
