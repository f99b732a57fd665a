/*
 * Plain holder of the settings that LocalProxy hands to its servlet. The timeout fields are boxed,
 * so they stay null when unset.
 */
package com.norsatix.exgate.lib.proxy;

import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType;

import java.util.Map;

/**
 * LocalProxy の設定。
 */
public class Config {
    public Map<String, String> customHeaders;
    public RemoteProxyType remoteProxyType;
    /** ForwardProxyConfig または ReverseProxyConfig */
    public Object remoteProxyConfig;
    public Integer httpClientTimeoutRead;
    public Integer httpClientTimeoutWrite;
    public Integer httpClientTimeoutConnect;
}
