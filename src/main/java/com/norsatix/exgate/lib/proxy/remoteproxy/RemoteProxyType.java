/*
 * Kind of remote proxy that Config's remoteProxyType field names.
 */
package com.norsatix.exgate.lib.proxy.remoteproxy;

public enum RemoteProxyType {
    FORWARD,
    REVERSE
}
