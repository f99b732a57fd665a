/*
 * Decrypts AES-ECB ciphertext with PKCS5 padding into a UTF-8 string, using a key derived from a
 * password. Any cipher failure is rethrown unchecked.
 */
package com.norsatix.exgate.lib.api.crypt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES128 {

    /**
     * AES/ECB/PKCS5Padding で復号する。鍵はパスワードの UTF-8 バイト列を 16 バイトに切り詰め、または 0 で埋めたもの。
     */
    public static String decrypt(byte[] data, String password) {
        try {
            // copyOf truncates or pads with zero bytes, so a 20-byte password keeps only its first
            // 16 bytes as the key.
            byte[] key = Arrays.copyOf(password.getBytes(StandardCharsets.UTF_8), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
