/*
 * Encrypts a string with an RSA public key given as URL-safe Base64 of X.509 key bytes, using
 * PKCS#1 v1.5 padding, and returns the ciphertext as URL-safe Base64. Padding limits the plaintext
 * to the key size in bytes minus 11, so a 2048-bit key takes at most 245 bytes and longer input
 * makes doFinal throw.
 */
package net.veldedor.videodownloaderapp.util;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class RsaEncryptor {

    public static final byte[] PART_DELIMITER = "#PART#".getBytes();

    public static String encryptRsa(String toBeEncrypt, String publicKey) throws Exception {
        final byte[] encryptByte =
                toBeEncrypt.getBytes();
        final byte[] keyBytes = Base64.decode(publicKey.getBytes(), Base64.URL_SAFE);
        final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(keySpec);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] result = cipher.doFinal(encryptByte);
        // URL_SAFE alone changes only the alphabet, so the output still carries padding and line
        // breaks.
        result = Base64.encode(result, Base64.URL_SAFE);
        return new String(result);
    }

}
