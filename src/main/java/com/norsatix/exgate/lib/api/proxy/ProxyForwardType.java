/*
 * Forwarding modes for the proxy. fromString matches names ignoring case, and any unknown or null
 * value yields MITM.
 */
package com.norsatix.exgate.lib.api.proxy;

public enum ProxyForwardType {
    MITM,
    INTEGRATION;

    /**
     * 大文字小文字を区別せずに変換する。不明な値は MITM。
     */
    public static ProxyForwardType fromString(String value) {
        for (ProxyForwardType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        return MITM;
    }
}
