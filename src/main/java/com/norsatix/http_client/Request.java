/*
 * Holds a URL, method, header set and optional Body, and turns them into an OkHttp request when
 * HTTPClient sends it. createRedirectRequest builds the follow-up for a redirect response by
 * itself. It resolves the Location header against the previous URL, drops the cookie header, and
 * then either keeps the method and body (307, 308) or switches to a GET without a body. On 307 and
 * 308 the same Body object is handed to the follow-up, and the request body streams from it each
 * time OkHttp writes.
 */
package com.norsatix.http_client;

import android.webkit.CookieManager;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.internal.http.HttpMethod;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.Headers;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class Request {

    private String url;
    private String method;

    private Headers headers;
    private Body body;

    public Request(String url, String method, Body body) {
        this.url = url;
        this.method = method;
        this.headers = new Headers();
        this.body = body;
    }

    /**
     * Leaves body null, which createOkHttpRequestBody sends as an empty body for methods that need
     * one.
     */
    public Request(String url, String method) {
        this.url = url;
        this.method = method;
        this.headers = new Headers();
    }

    /**
     * Returns null when the response has no Location header. responseCode is not checked to be a
     * redirect code: any value other than 307 or 308, such as a 303 after a POST, produces a GET.
     */
    public static Request createRedirectRequest(Request previousRequest, Response response, int responseCode) {

        String redirectURL = getRedirectURL(previousRequest, response);
        if (redirectURL == null) {
            return null;
        }

        List<Integer> acceptableCodes = Arrays.asList(307, 308);

        Headers headers = previousRequest.headers.shallowCopy();
        // the cookie manager adds the redirect target's own cookies when the request is sent
        headers.removeByName("cookie");
        Request redirectRequest;

        if (acceptableCodes.contains(responseCode)) {
            redirectRequest = new Request(redirectURL, previousRequest.method, previousRequest.body);
        } else {

            // The body is dropped, and so are the headers that describe it, because this GET
            // carries none.
            redirectRequest = new Request(redirectURL, "GET");
            headers.removeByName("content-type");
            headers.removeByName("content-length");
        }

        redirectRequest.headers = headers;
        return redirectRequest;
    }

    /**
     * A Location that has a scheme is used as is; anything else is resolved against the previous
     * request's URL. URI.create throws IllegalArgumentException for a Location that is not a valid
     * URI.
     */
    private static String getRedirectURL(Request redirectFor, Response response) {

        String location = response.getFirstHeaderValue("location");

        if (location == null) {
            return null;
        }

        URI uri = URI.create(location);
        if (uri.getScheme() != null) {
            return uri.toString();
        }

        return createRedirectURL(URI.create(redirectFor.getUrl()), location);
    }

    private static String createRedirectURL(URI previousURI, String location) {

        // Keeps the scheme and raw authority of the previous URL; the previous URL's query and
        // fragment are not carried over.
        return previousURI.getScheme() + "://" + previousURI.getRawAuthority() + getRedirectURLPath(previousURI, location);

    }

    /**
     * Location "/a" gives "/a". With previous path "/docs/", location "x" gives "/docs/x". With
     * previous path "/docs/page", the last segment is removed, so "x" again gives "/docs/x". An
     * empty previous path becomes "/", so "x" gives "/x".
     */
    private static String getRedirectURLPath(URI previousURI, String location) {

        if (location.startsWith("/")) {
            return location;
        }

        String redirectURLPath = previousURI.getRawPath();
        if (!redirectURLPath.startsWith("/")) {
            redirectURLPath = "/" + redirectURLPath;
        }

        if (redirectURLPath.endsWith("/")) {
            return redirectURLPath + location;
        }

        StringList pathSegments = new StringList(redirectURLPath.split("/"));
        pathSegments.removeLast();

        String previousPathReplacement = pathSegments.join("/") + "/";

        return previousPathReplacement + location;

    }

    /**
     * Any failure, from an invalid URL to a method OkHttp rejects, is wrapped in
     * RequestInitializeException.
     */
    com.squareup.okhttp.Request createOkHttpRequest(Headers customGlobalHeaders) throws RequestInitializeException {

        try {

            com.squareup.okhttp.Request.Builder okHttpRequestBuilder = new com.squareup.okhttp.Request.Builder();

            okHttpRequestBuilder.url(url);

            okHttpRequestBuilder.headers(headers.replaceAll(customGlobalHeaders).createOkHttpHeaders());

            // Methods that OkHttp says need a body, such as POST and PUT, always get one, empty if
            // none was set; other methods are sent without a body even when one was given.
            if (HttpMethod.requiresRequestBody(method)) {
                RequestBody okHttpRequestBody = createOkHttpRequestBody();
                okHttpRequestBuilder.method(method, okHttpRequestBody);
            } else {
                okHttpRequestBuilder.method(method, null);
            }

            return okHttpRequestBuilder.build();

        } catch (Exception e) {
            throw new RequestInitializeException(e);
        }

    }

    private RequestBody createOkHttpRequestBody() {

        // OkHttp needs a non-null body for these methods, so a null Body becomes zero bytes.
        RequestBody emptyOkHttpRequestBody = RequestBody.create(null, new byte[0]);
        if (body == null) {
            return emptyOkHttpRequestBody;
        }

        // Read once when the body is built, so header changes made later do not alter these
        // values.
        final String contentType = headers.getFirstHeaderValue("content-type");
        final Long contentLength = headers.getFirstHeaderValueAsLong("content-length");

        return new RequestBody() {
            @Override
            public MediaType contentType() {
                if (contentType == null) {
                    return null;
                }

                return MediaType.parse(contentType);
            }

            @Override
            public long contentLength() throws IOException {
                // -1 tells OkHttp the length is unknown.
                return contentLength == null ? -1 : contentLength;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source source = null;
                try {
                    // asInputStream rewinds an in-memory body, so each write starts from its
                    // beginning. Closing the source afterwards also closes the Body's stream.
                    source = Okio.source(body.asInputStream());
                    sink.writeAll(source);
                } finally {

                    Util.closeQuietly(source);
                }
            }
        };

    }

    public void addHeaders(Map<String, String> headers) {

        for (String headerName : headers.keySet()) {
            addHeader(headerName, headers.get(headerName));
        }
    }

    public void addHeader(String name, String value) {
        headers.addHeader(name, value);
    }

    public String getUrl() {
        return url;
    }

    /**
     * Looks up cookies for this request's URL in the WebView CookieManager, so web views and this
     * client share one store. Nothing is added when none match.
     */
    public void addCookieFromManager() {
        String cookie = CookieManager.getInstance().getCookie(getUrl());

        if (cookie != null) {
            addHeader("cookie", cookie);
        }

    }
}
