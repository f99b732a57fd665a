/*
 * Checks that a string parses as a URI with a host and an http or https scheme in any case. Null,
 * relative and malformed strings return false.
 */
package com.norsatix.exgate.lib.api.web;

import java.net.URI;
import java.net.URISyntaxException;

public class URL {

    /**
     * ホストを持つ絶対 http / https URL であれば true。
     */
    public static boolean isValid(String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && uri.getHost() != null;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
