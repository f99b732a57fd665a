/*
 * Hashes a string's UTF-8 bytes with SHA-1 and renders the 20-byte digest as 40 lowercase hex
 * characters, passing null through unchanged.
 */
package com.norsatix.exgate.lib.api.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

    /**
     * @return SHA-1 の小文字 16 進表記。null の場合は null
     */
    public static String SHA1(String value) {
        if (value == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff stops a negative byte from sign-extending, so -1 prints as ff
                // and not ffffffff.
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }
}
