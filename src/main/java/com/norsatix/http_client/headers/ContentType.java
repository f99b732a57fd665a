/*
 * Parses a Content-Type header into a MIME type and a charset. A null header leaves the type null
 * and the charset UTF-8.
 */
package com.norsatix.http_client.headers;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Content-Type ヘッダの値。
 */
public class ContentType {

    private String mimeType;
    private Charset charset = StandardCharsets.UTF_8;

    public ContentType(String headerValue) {
        if (headerValue == null) {
            return;
        }
        String[] parts = headerValue.split(";");
        // For "text/html; charset=\"Shift_JIS\"", parts[0] gives "text/html" and the loop strips
        // the quotes to reach Shift_JIS. A later charset parameter overrides an earlier one.
        mimeType = parts[0].trim();
        for (int i = 1; i < parts.length; i++) {
            String[] param = parts[i].split("=", 2);
            if (param.length == 2 && "charset".equalsIgnoreCase(param[0].trim())) {
                charset = toCharset(param[1].trim().replace("\"", ""));
            }
        }
    }

    private static Charset toCharset(String name) {
        try {
            return Charset.forName(name);
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * @return ";" より前の MIME タイプ。ヘッダがない場合は null
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return charset パラメータ。ない、または不明な場合は UTF-8
     */
    public Charset getCharset() {
        return charset;
    }
}
