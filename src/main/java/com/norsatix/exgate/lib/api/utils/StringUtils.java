/*
 * Null-tolerant string helpers. toString passes null through or substitutes a default, and isEmpty
 * treats null and a zero-length string alike.
 */
package com.norsatix.exgate.lib.api.utils;

public class StringUtils {

    public static String toString(Object value) {
        return value == null ? null : value.toString();
    }

    public static String toString(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
