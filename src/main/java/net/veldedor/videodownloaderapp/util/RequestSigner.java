/*
 * Builds a request signature from a parameter map and a shared key, and makes random nonces to go
 * with it. sign adds the nonce and timestamp to the map, joins the sorted non-blank parameters as
 * key=value pairs, appends the key, and returns the uppercase hex MD5 of that text. A caller
 * typically gets a nonce from randomNonce and passes it to sign along with a timestamp string.
 */
package net.veldedor.videodownloaderapp.util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public final class RequestSigner {

    private static final Random RANDOM = new SecureRandom();

    /**
     * Writes nonceStr and timestamp into the caller's map, so the map must be mutable and keeps
     * those entries after the call. Keys are sorted in String order, which places uppercase
     * letters before lowercase.
     */
    public static String sign(Map<String, String> params,
            String key, String nonceStr, String timestamp) throws Exception {
        params.put("nonceStr", nonceStr);
        params.put("timestamp", timestamp);

        Set<String> keys = params.keySet();
        String[] keySet = keys.toArray(new String[keys.size()]);
        Arrays.sort(keySet);

        StringBuilder sb = new StringBuilder();
        for (String k : keySet) {
            // The "sign" key and blank values are skipped, and values are trimmed. For example,
            // {b=" 2", a="1", c=""} gives "a=1&b=2&nonceStr=N&timestamp=T&key=K".
            if (!k.equals("sign") && params.get(k) != null && params.get(k).trim().length() > 0)
                sb.append(k).append("=").append(params.get(k).trim()).append("&");
        }
        String stringSignTemp = sb.append("key=").append(key).toString();
        return md5Hex(stringSignTemp).toUpperCase();
    }

    public static String randomNonce() {
        char[] nonceChars = new char[32];
        for (int index = 0; index < nonceChars.length; ++index) {
            // Each of the 32 characters is drawn independently from a 62-symbol alphabet of digits
            // and both letter cases.
            nonceChars[index] = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(RANDOM.nextInt("0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length()));
        }
        return new String(nonceChars);
    }

    private static String md5Hex(String s) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] data = digest.digest(s.getBytes("UTF-8"));

        StringBuilder sb = new StringBuilder();
        for (byte b : data)
            sb.append(Integer.toHexString((b & 0xFF) | 0x100).substring(1, 3));
        return sb.toString().toUpperCase();
    }

}
