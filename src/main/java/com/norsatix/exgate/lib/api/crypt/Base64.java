/*
 * Decodes standard or URL-safe Base64 by mapping '-' and '_' to '+' and '/' and then using the
 * MIME decoder.
 */
package com.norsatix.exgate.lib.api.crypt;

public class Base64 {

    /**
     * 標準または URL セーフの Base64 文字列をデコードする。
     */
    public static byte[] decode(String value) {
        String normalized = value.trim().replace('-', '+').replace('_', '/');
        return java.util.Base64.getMimeDecoder().decode(normalized);
    }
}
