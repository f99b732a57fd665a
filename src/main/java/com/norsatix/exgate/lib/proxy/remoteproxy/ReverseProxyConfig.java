/*
 * Plain setting for a reverse proxy, given as a single URL.
 */
package com.norsatix.exgate.lib.proxy.remoteproxy;

public class ReverseProxyConfig {
    public String url;
}
