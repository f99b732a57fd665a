/*
 * Intercepts the WebView's service worker requests and performs them itself through HTTPClient,
 * following redirects by hand, then wraps the result in a WebResourceResponse. Each request gets a
 * fresh client built from the static ProxySettings, with the cookie manager enabled. The request's
 * URL, method and headers are copied across. On any failure it returns null, which leaves the
 * request to the WebView's own handling.
 */
package jp.co.solsalix.opengate.ui.webview;

import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.norsatix.exgate.lib.proxy.ProxySettings;
import com.norsatix.http_client.HTTPClient;
import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.ContentType;
import com.norsatix.log.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Arrays;
import java.util.List;

public class OGServiceWorkerClient extends ServiceWorkerClient {

    @Override
    public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {

        HTTPClient httpClient = createHTTPClient();
        Request httpClientRequest = createHTTPClientRequest(request);

        Response httpClientResponse = doHTTPRequestWithRedirectFollowing(httpClient, httpClientRequest);
        // Null covers an I/O or request-building error, a redirect without a usable target, and
        // too many redirects.
        if (httpClientResponse == null) {
            return null;
        }

        ContentType httpClientResponseContentType =
                httpClientResponse.getHeaders().getContentType();

        // MIME type and charset are read from the response header and passed as separate
        // constructor arguments.
        String mime = httpClientResponseContentType.getMimeType();
        String encoding = httpClientResponseContentType.getCharset().name();

        // Content-Type and Content-Length are dropped from the header map handed to the WebView,
        // since the type travels in the mime and encoding arguments.
        httpClientResponse.getHeaders().removeByName("Content-Type");
        httpClientResponse.getHeaders().removeByName("Content-Length");

        return new WebResourceResponse(
                mime,
                encoding,
                httpClientResponse.getStatusCode(),
                getReasonPhrase(httpClientResponse.getStatusCode()),
                httpClientResponse.getHeaders().asMap(),
                httpClientResponse.getBody().asInputStream());
    }

    private Response doHTTPRequestWithRedirectFollowing(HTTPClient httpClient, Request request) {
        Request callRequest = request;

        // Only these four codes are followed; any other status, including 308, is returned as the
        // final response.
        List<Integer> redirectStatusCodes = Arrays.asList(301, 302, 303, 307);
        Response httpClientResponse;

        // Makes at most eleven calls: the first request plus up to ten redirects. If the eleventh
        // response is still a redirect, the loop ends and null is returned after logging.
        for (int redirectNumber = 0; redirectNumber <= 10; redirectNumber++) {

            try {
                httpClientResponse = httpClient.call(callRequest);
            } catch (IOException | RequestInitializeException e) {
                Log.e("EXGATE_LIB", "Error in ServiceWorkerClient#shouldInterceptRequest()", e);
                return null;
            }

            if (!redirectStatusCodes.contains(httpClientResponse.getStatusCode())) {
                Log.d(
                        "EXGATE_LIB",
                        "OGServiceWorkerClient@" + hashCode()
                                + "#doHTTPRequestWithRedirectFollowing: URL -> "
                                + request.getUrl()
                                + ", Status code -> " + httpClientResponse.getStatusCode());
                return httpClientResponse;
            }

            // Builds the next request from the previous one, the redirect response and its status;
            // null means no target could be taken from the response.
            callRequest = Request.createRedirectRequest(
                    callRequest, httpClientResponse, httpClientResponse.getStatusCode());

            if (callRequest == null) {
                Log.e("EXGATE_LIB", "Location header in a redirect response not found.");
                return null;
            }
        }

        Log.e("EXGATE_LIB", "Redirect max(10) exceeded in OGServiceWorkerClient#doHTTPRequestWithRedirectFollowing().");
        return null;
    }

    private HTTPClient createHTTPClient() {
        HTTPClient.Config config = new HTTPClient.Config();

        // ProxySettings is read each time a client is built, so a change applies from the next
        // intercepted request.
        if (ProxySettings.set) {
            config.proxy = new Proxy(
                    Proxy.Type.HTTP,
                    new InetSocketAddress(ProxySettings.host, ProxySettings.port));
        }

        config.useCookieManager = true;

        return new HTTPClient(config);
    }

    private Request createHTTPClientRequest(WebResourceRequest request) {
        Request httpClientRequest = new Request(
                request.getUrl().toString(),
                request.getMethod());
        httpClientRequest.addHeaders(request.getRequestHeaders());

        return httpClientRequest;
    }

    /**
     * Maps status ranges to fixed text: 200 to 399 give OK, 400 to 499 Client Error, and
     * everything else Server Error, including 500 and any code below 200 such as 101.
     */
    private String getReasonPhrase(int statusCode) {
        if ((statusCode >= 200)
                && (statusCode < 400)) {
            return "OK";
        } else {
            if ((statusCode >= 400)
                    && (statusCode < 500)) {
                return "Client Error";
            } else {
                return "Server Error";
            }
        }
    }

}
