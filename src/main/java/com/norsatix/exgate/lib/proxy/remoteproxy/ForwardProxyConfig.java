/*
 * Plain settings for reaching a forward proxy by host and port.
 */
package com.norsatix.exgate.lib.proxy.remoteproxy;

public class ForwardProxyConfig {
    public String host;
    public int port;
    public boolean shouldTransformHttpToHttps;
}
