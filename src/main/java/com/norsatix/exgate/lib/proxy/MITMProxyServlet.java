/*
 * Runs as a Jetty proxy servlet that re-issues each non-CONNECT request through its own HTTPClient
 * and streams the upstream reply back to the caller. CONNECT requests go to the inherited tunnel
 * handling instead. The target URL is rebuilt from the incoming request. Depending on the
 * configured remote proxy type, that URL is kept, rewritten from http to https (forward mode with
 * the transform flag), or replaced by a fixed reverse-proxy URL. The single HTTPClient is built
 * once in the constructor, so the forward proxy, custom headers and timeouts stay fixed for the
 * servlet's lifetime. Rejected destinations end as 403, and upstream failures end as a 500 error
 * page.
 */
package com.norsatix.exgate.lib.proxy;

import com.norsatix.exgate.lib.proxy.remoteproxy.ForwardProxyConfig;
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType;
import com.norsatix.exgate.lib.proxy.remoteproxy.ReverseProxyConfig;
import com.norsatix.http_client.Body;
import com.norsatix.http_client.HTTPClient;
import com.norsatix.http_client.Request;
import com.norsatix.http_client.Response;
import com.norsatix.http_client.exception.RequestInitializeException;
import com.norsatix.http_client.headers.Header;
import com.norsatix.http_client.headers.Headers;
import com.norsatix.log.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.servlets.ProxyServlet;

public class MITMProxyServlet extends ProxyServlet {
    private Config config;
    /**
     * Shared by every request this servlet handles, and built from config before any request can
     * arrive.
     */
    private HTTPClient httpClient;

    public MITMProxyServlet(Config config) {
        super();
        this.config = config;
        // The config field must be assigned first, because createHttpClientConfig reads
        // this.config.
        httpClient = createHttpClient();
    }

    private HTTPClient createHttpClient() {
        return new HTTPClient(createHttpClientConfig());
    }

    /**
     * The local variable shadows the field, which is why the servlet's settings are read through
     * this.config. In forward mode the client sends all traffic through an HTTP proxy at the
     * configured host and port; otherwise it connects directly.
     */
    private HTTPClient.Config createHttpClientConfig() {
        HTTPClient.Config config = new HTTPClient.Config();
        Log.d("EXGATE_LIB_PROXY", "LocalProxy.customHeaders -> " + this.config.customHeaders);
        config.customHeaders = Headers.fromMap(this.config.customHeaders);
        config.proxy = Proxy.NO_PROXY;
        if (useForwardProxy()) {
            ForwardProxyConfig forwardProxyConfig = getRemoteProxyConfigAsForward();
            Log.d("EXGATE_LIB_PROXY", "LocalProxy.remoteProxyHost -> " + forwardProxyConfig.host);
            Log.d("EXGATE_LIB_PROXY", "LocalProxy.remoteProxyPort -> " + forwardProxyConfig.port);
            config.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(forwardProxyConfig.host, forwardProxyConfig.port));
        }
        // Each timeout is overridden only when it is set; a null leaves the HTTPClient default in
        // place.
        if (this.config.httpClientTimeoutRead != null) {
            config.timeout.read = this.config.httpClientTimeoutRead;
        }
        if (this.config.httpClientTimeoutWrite != null) {
            config.timeout.write = this.config.httpClientTimeoutWrite;
        }
        if (this.config.httpClientTimeoutConnect != null) {
            config.timeout.connect = this.config.httpClientTimeoutConnect;
        }
        return config;
    }

    private boolean useForwardProxy() {
        return config.remoteProxyType == RemoteProxyType.FORWARD;
    }

    private boolean useReverseProxy() {
        return config.remoteProxyType == RemoteProxyType.REVERSE;
    }

    /**
     * Casts without checking. The callers here only reach it after useForwardProxy() is true; a
     * config object of another type would throw ClassCastException.
     */
    private ForwardProxyConfig getRemoteProxyConfigAsForward() {
        return (ForwardProxyConfig) config.remoteProxyConfig;
    }

    private ReverseProxyConfig getRemoteProxyConfigAsReverse() {
        return (ReverseProxyConfig) config.remoteProxyConfig;
    }


    /**
     * CONNECT is left to the inherited handleConnect, so its traffic never passes through
     * createHttpClientRequest. Every other method is proxied through the HTTPClient.
     */
    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;
        final String method = request.getMethod();

        if ("CONNECT".equalsIgnoreCase(method)) {
            handleConnect(request, response);
        } else {
            doRequest(request, response);
        }
    }

    /**
     * A null request means no destination URL could be built, which happens when validation
     * rejected it. That case is answered with 403 before any upstream call.
     */
    private void doRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Request httpRequest = createHttpClientRequest(request);
        if (httpRequest == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        try {
            Response httpResponse = httpClient.call(httpRequest);
            // Status and headers are set before the body, so they go out with the first flushed
            // chunk. Upstream headers are copied unchanged, and addHeader keeps repeated names.
            response.setStatus(httpResponse.getStatusCode());
            _log.debug("Response status: " + httpResponse.getStatusCode() + ", for URL: " + httpRequest.getUrl());
            for (Header header : httpResponse.getHeaders()) {
                _log.debug("Response header: " + header.getName() + " -> " + header.getValue());
                response.addHeader(header.getName(), header.getValue());
            }
            InputStream inputStream = httpResponse.getBody().asInputStream();
            OutputStream outputStream = response.getOutputStream();
            try {
                int read;
                byte[] buffer = new byte[1024];
                while ((read = inputStream.read(buffer)) > -1) {
                    outputStream.write(buffer, 0, read);
                    // Flushing after each chunk of up to 1024 bytes commits the response early, so
                    // the client receives data as it arrives.
                    outputStream.flush();
                }
            } finally {
                try {
                    // The nested finally closes the input stream even if closing the output stream
                    // throws.
                    outputStream.close();
                } finally {
                    inputStream.close();
                }
            }

        } catch (IOException e) {
            _log.warn("HTTPClient got error.", e);
            // Once any chunk has been flushed the status is already sent, so the error page is
            // only written when nothing has gone out yet.
            if(!response.isCommitted()) {
                sendErrorResponse(response);
            }
        } catch (RequestInitializeException e) {
            _log.warn("Error initializing HTTP request", e);
            sendErrorResponse(response);
        }
    }

    /**
     * Builds the upstream request from the incoming one: the resolved URL, the same method, and
     * the request body stream as-is. Every header value is copied one by one, so multi-valued
     * headers stay repeated. The two X-Exgate headers are added after the copy, on top of whatever
     * the client sent.
     */
    private Request createHttpClientRequest(HttpServletRequest request) throws IOException {
        String url = getUrl(request);
        if (url == null) {
            return null;
        }
        String method = request.getMethod();
        Body body = new Body(request.getInputStream());
        Request httpRequest = new Request(url, method, body);
        _log.debug("HTTPClient request URL: " + url);
        for (String headerName : Collections.list(request.getHeaderNames())) {
            for (String header : Collections.list(request.getHeaders(headerName))) {
                httpRequest.addHeader(headerName, header);
            }
        }
        addRealProtocolHeader(request, httpRequest);
        addRealUrlHeader(request, httpRequest);
        return httpRequest;
    }

    /**
     * Only applies in reverse mode, where getUrl discards the requested address; this header
     * carries that address to the reverse-proxy URL.
     */
    private void addRealUrlHeader(HttpServletRequest request, Request httpRequest) throws MalformedURLException {
        if (!useReverseProxy()) {
            return;
        }
        httpRequest.addHeader("X-Exgate-Request-Url", getOriginalUrl(request));
    }

    /**
     * Marks requests that getUrl upgraded to https, so the receiver can tell the client originally
     * used plain http.
     */
    private void addRealProtocolHeader(HttpServletRequest request, Request httpRequest) throws MalformedURLException {
        if (!shouldTransformHttpToHttps(request)) {
            return;
        }
        httpRequest.addHeader("X-Exgate-Real-Protocol", "http");
    }

    private boolean shouldTransformHttpToHttps(HttpServletRequest request) throws MalformedURLException {
        if (!useForwardProxy()) {
            return false;
        }
        if (!getRemoteProxyConfigAsForward().shouldTransformHttpToHttps) {
            return false;
        }
        String originalUrl = getOriginalUrl(request);
        if (originalUrl == null) {
            return false;
        }
        return originalUrl.startsWith("http://");
    }

    private String getUrl(HttpServletRequest request) throws MalformedURLException {
        String originalUrl = getOriginalUrl(request);
        if (useReverseProxy()) {
            return getRemoteProxyConfigAsReverse().url;
        }
        if (!shouldTransformHttpToHttps(request)) {
            return originalUrl;
        }
        return originalUrl.replaceFirst("http://", "https://");
    }

    /**
     * Rebuilds path plus query, so "/a" and "x=1" give "/a?x=1", then lets proxyHttpURL prefix
     * scheme, host and port. A null result means the destination was rejected.
     */
    private String getOriginalUrl(HttpServletRequest request) throws MalformedURLException {
        String requestUri = request.getRequestURI();
        String originalUrl = request.getQueryString() != null ? requestUri + "?" + request.getQueryString() : requestUri;
        return proxyHttpURL(request, originalUrl);
    }

    /**
     * Writes a 500 status with the HTML body from LocalProxy.getErrorPageContent(). A failure to
     * get or use the writer is only logged.
     */
    private void sendErrorResponse(HttpServletResponse response) {
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        response.setContentType("text/html; charset=UTF8");
        PrintWriter writer = null;
        try {
            writer = response.getWriter();
            writer.write(LocalProxy.getErrorPageContent());
        } catch (IOException e) {
            _log.warn(e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }


    /**
     * Calls ProxyServlet's request-based proxyHttpURI overload and passes a null URI on as null.
     */
    private String proxyHttpURL(HttpServletRequest request, String servletPath) throws MalformedURLException {
        HttpURI uri = proxyHttpURI(request, servletPath);
        if (uri == null) {
            return null;
        }
        return uri.toString();
    }

    @Override
    protected HttpURI proxyHttpURI(String scheme, String serverName, int serverPort, String uri) throws MalformedURLException {
        String url = scheme + "://" + serverName
                + createPortSpecifier(scheme, serverPort)
                + uri;
        if (!validateDestination(serverName, uri)) {
            return null;
        }
        return new HttpURI(url);
    }

    /**
     * Omits the port only when it is the scheme's default: http with 80 or https with 443 give "".
     * By contrast, https with 80 gives ":80", and any other scheme always gets ":port".
     */
    private String createPortSpecifier(String scheme, int port) {
        if ("http".equalsIgnoreCase(scheme)) {
            if (port == 80) {
                return "";
            }
        } else if ("https".equalsIgnoreCase(scheme)) {
            if (port == 443) {
                return "";
            }
        }
        return ":" + port;
    }

    @Override
    public String getServletInfo() {
        return "MITM Proxy Servlet";
    }
}
