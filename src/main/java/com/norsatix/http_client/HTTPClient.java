/*
 * Sends Request objects through one OkHttp client built from a Config at construction, either
 * blocking (call) or through OkHttp's queue (callAsync). Both paths first let the cookie manager
 * add cookies to the request and convert it with the configured global headers. They then wrap the
 * reply in a Response and, when useCookieManager is on, store any Set-Cookie values back. Only the
 * asynchronous path can turn a status of 400 or more into an HTTPException, and only when
 * treatErrorResponseCodeAsError is set. Proxy, redirect and timeout settings are fixed at
 * construction, while the cookie flag, the error flag and customHeaders are read from config on
 * every call.
 */
package com.norsatix.http_client;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionPool;
import com.squareup.okhttp.OkHttpClient;
import com.norsatix.http_client.exception.HTTPException;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.Headers;
import com.norsatix.log.Log;
import com.norsatix.ssl.EGTrustManager;

import java.io.IOException;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class HTTPClient {

    private Config config;
    private OkHttpClient okHttpClient;

    public HTTPClient(Config config) {
        this.config = config;

        okHttpClient = createOkHttpClient();
    }

    /**
     * The same followRedirects value covers both same-scheme redirects and redirects between HTTP
     * and HTTPS.
     */
    private OkHttpClient createOkHttpClient() {

        OkHttpClient okHttpClient = new OkHttpClient();
        if (this.config.proxy != null) {
            okHttpClient.setProxy(this.config.proxy);
        }

        okHttpClient.setFollowRedirects(this.config.followRedirects);
        okHttpClient.setFollowSslRedirects(this.config.followRedirects);
        // Timeouts are in seconds, 120 each unless Config sets others.
        okHttpClient.setConnectTimeout(this.config.timeout.connect, TimeUnit.SECONDS);
        Log.d("EXGATE_LIB_HTTP_CLIENT", "OKHttp client connect timeout is: " + this.config.timeout.connect + "s");
        okHttpClient.setReadTimeout(this.config.timeout.read, TimeUnit.SECONDS);
        Log.d("EXGATE_LIB_HTTP_CLIENT", "OKHttp client read timeout is: " + this.config.timeout.read + "s");
        okHttpClient.setWriteTimeout(this.config.timeout.write, TimeUnit.SECONDS);
        Log.d("EXGATE_LIB_HTTP_CLIENT", "OKHttp client write timeout is: " + this.config.timeout.write + "s");
        // Keeps up to 5 idle connections, each for 1000*60*5 = 300000 ms, which is five minutes.
        okHttpClient.setConnectionPool(new ConnectionPool(5, 1000 * 60 * 5));

        // The socket factory uses EGTrustManager as its only trust manager. Any setup failure is
        // rethrown unchecked, so constructing HTTPClient fails.
        try {
            TrustManager[] trustManagers = new TrustManager[]{new EGTrustManager()};
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null, trustManagers, new SecureRandom());

            okHttpClient.setSslSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return okHttpClient;
    }

    /**
     * Request-building errors are thrown to the caller. Transport failures and, when configured,
     * error statuses reach callback.onError on an OkHttp worker thread, while other responses
     * reach onResponse there.
     */
    public void callAsync(final Request request, final AsyncCallback callback) throws RequestInitializeException {

        com.squareup.okhttp.Request okHttpRequest = createOkHttpRequest(request);

        okHttpClient.newCall(okHttpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(com.squareup.okhttp.Request okHttpRequest, IOException e) {
                callback.onError(request, e);
            }

            @Override
            public void onResponse(com.squareup.okhttp.Response okHttpResponse) throws IOException {

                Response response = Response.from(okHttpResponse);

                if (config.useCookieManager) {
                    // Runs before the status check, so cookies from error responses are stored
                    // too.
                    response.storeCookiesToManager(request);
                }

                // For example, a 404 goes to onError with an HTTPException that carries the
                // request and response. A 302 reaches onResponse, because only codes from 400 up
                // count.
                if (config.treatErrorResponseCodeAsError && (response.getStatusCode() >= 400)) {
                    HTTPException exception = new HTTPException(request, response);
                    callback.onError(request, exception);
                    return;
                }

                callback.onResponse(response);
            }
        });

    }

    /**
     * Blocks until the response arrives; status codes are never treated as errors here, whatever
     * the config says.
     */
    public Response call(Request request) throws IOException, RequestInitializeException {

        com.squareup.okhttp.Request okHttpRequest = createOkHttpRequest(request);

        com.squareup.okhttp.Response okHttpResponse = okHttpClient.newCall(okHttpRequest).execute();

        Response response = Response.from(okHttpResponse);

        if (config.useCookieManager) {
            response.storeCookiesToManager(request);
        }

        return response;
    }

    /**
     * Cookies are added to the request's own headers first, and the global headers are merged in
     * during conversion.
     */
    private com.squareup.okhttp.Request createOkHttpRequest(Request request) throws RequestInitializeException {

        if (config.useCookieManager) {
            request.addCookieFromManager();
        }

        return request.createOkHttpRequest(this.config.customHeaders);

    }

    public int getConnectTimeout() {
        return okHttpClient.getConnectTimeout();
    }

    /**
     * Defaults give no proxy, 120-second timeouts, no redirect following, no global headers,
     * status codes passed through and no cookie sync.
     */
    public static class Config {

        public Proxy proxy = null;
        public Timeout timeout = new Timeout();
        public boolean followRedirects = false;
        public Headers customHeaders = new Headers();
        public boolean treatErrorResponseCodeAsError = false;
        public boolean useCookieManager = false;

        public static class Timeout {

            public static final int DEFAULT = 120;

            public int read = DEFAULT;
            public int write = DEFAULT;
            public int connect = DEFAULT;

            public Timeout() {

            }

            /**
             * Values are in seconds, given in the order read, write, connect.
             */
            public Timeout(int readTimeout, int writeTimeout, int connectTimeout) {
                this.read = readTimeout;
                this.write = writeTimeout;
                this.connect = connectTimeout;
            }

        }

    }
}
