/*
 * Snapshot of an OkHttp response: the status code, the headers converted to this library's
 * Headers, and a Body that wraps the unread response stream. storeCookiesToManager copies each
 * Set-Cookie header into the shared WebView CookieManager under the request's URL.
 */
package com.norsatix.http_client;

import android.webkit.CookieManager;

import com.norsatix.http_client.headers.Header;
import com.norsatix.http_client.headers.Headers;

import java.io.IOException;

public class Response {


    private int statusCode;
    private Headers headers;
    private Body body;

    private Response(int statusCode, Headers headers, Body body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }

    /**
     * The body is not read here; the caller reads it later through getBody.
     */
    public static Response from(com.squareup.okhttp.Response okHttpResponse) throws IOException {

        Headers headers = Headers.from(okHttpResponse.headers());

        Body body = Body.from(okHttpResponse.body());

        return new Response(okHttpResponse.code(), headers, body);
    }

    public String getFirstHeaderValue(String headerName) {
        return headers.getFirstHeaderValue(headerName);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Headers getHeaders() {
        return headers;
    }

    public Body getBody() {
        return body;
    }

    public void storeCookiesToManager(Request request) {

        // Each Set-Cookie value is stored against the given request's URL. With no such header,
        // nothing is stored.
        for (Header cookie : getHeaders().getByName("set-cookie")) {
            CookieManager.getInstance().setCookie(request.getUrl(), cookie.getValue());
        }

    }

}
