/*
 * Tests the service worker client, which fetches requests itself and returns them to the WebView
 * as WebResourceResponse objects. The first test takes the client the app registers when a menu
 * entry opens; the second builds one directly. Both send requests built by intercept to the
 * GatewayRule server and read the result with body. The second test also routes the client through
 * that server acting as a proxy and checks what arrived. Redirect limits, failure cases and cookie
 * handling per host are covered there too. @After resets the global proxy setting and stops the
 * server.
 */
package jp.co.solsalix.opengate.ui.webview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.norsatix.exgate.lib.proxy.ProxySettings;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Map;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.ProxyChangeListener;
import jp.co.solsalix.opengate.ShadowServiceWorkerController;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.MenuActivity;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 15: service worker requests. */
@RunWith(RobolectricTestRunner.class)
public class OGServiceWorkerClientTest {

  @Rule
  public final GatewayRule gateway = new GatewayRule();

  @After
  public void stop() {
    // setProxy in the proxy test changes a setting for the whole application; resetting it keeps
    // that from reaching later tests.
    ProxySettings.resetProxy(RuntimeEnvironment.getApplication());
    gateway.server.stop();
  }

  private static WebResourceResponse intercept(ServiceWorkerClient client, String url, Map<String, String> headers) {
    // Every request is a GET for a subresource, with no redirect or gesture; only the URL and
    // headers vary.
    return client.shouldInterceptRequest(new WebResourceRequest() {
      @Override public Uri getUrl() {
        return Uri.parse(url);
      }
      @Override public boolean isForMainFrame() {
        return false;
      }
      @Override public boolean isRedirect() {
        return false;
      }
      @Override public boolean hasGesture() {
        return false;
      }
      @Override public String getMethod() {
        return "GET";
      }
      @Override public Map<String, String> getRequestHeaders() {
        return headers;
      }
    });
  }

  private static String body(WebResourceResponse response) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Reads the whole stream and decodes it as UTF-8 to match the encoding asserted above.
    response.getData().transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  public void answersWhatTheServerSendsFollowingRedirects() throws Exception {
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    AppDriver.entry(menu, 2).performClick();
    AppDriver.follow(menu);
    // The shadow captures whichever client the app set on the service worker controller while the
    // screen opened.
    ServiceWorkerClient client = ShadowServiceWorkerController.client;
    assertTrue(client instanceof OGServiceWorkerClient);

    // n=2 gives three 302s (n=2, n=1, n=0) before the hello page, all followed inside the client.
    WebResourceResponse response = intercept(client, gateway.server.getUrl() + "/contents/redirect?n=2", Map.of());
    assertEquals(200, response.getStatusCode());
    assertEquals("text/html", response.getMimeType());
    assertEquals("UTF-8", response.getEncoding());
    assertTrue(response.getResponseHeaders().toString(), response.getResponseHeaders().containsKey("Date"));
    // The content type comes back split into mime type and encoding, not as a header.
    assertNull(response.getResponseHeaders().get("Content-type"));
    String page = body(response);
    assertTrue(page, page.contains("<h1>Hello, redirected</h1>"));
  }

  @Test
  public void goesThroughTheProxyWithCookiesAndGivesUpOnBadRedirects() throws Exception {
    OGServiceWorkerClient client = new OGServiceWorkerClient();
    String url = gateway.server.getUrl() + "/contents/redirect?n=";
    // A 404 gives a response with the reason phrase Client Error, not null.
    assertEquals("Client Error", intercept(client, gateway.server.getUrl() + "/contents/none", Map.of()).getReasonPhrase());
    assertEquals(200, intercept(client, url + 9, Map.of()).getStatusCode());
    // n=9 makes ten redirects and succeeds; n=10 makes eleven and yields null, so the limit lies
    // between them.
    assertNull(intercept(client, url + 10, Map.of()));
    // A 302 with no Location header yields null.
    assertNull(intercept(client, gateway.server.getUrl() + "/contents/redirect", Map.of()));

    CookieManager.getInstance().setCookie(gateway.server.getUrl(), "sid=abc");
    ProxyChangeListener.register();
    // The listener must be registered first so the client sees the change; the proxy is the test
    // server itself.
    ProxySettings.setProxy(RuntimeEnvironment.getApplication(), "127.0.0.1", gateway.server.getPort());
    String hello = gateway.server.getUrl() + "/contents/hello?name=sw";
    // Header carrying the token the server checks before relaying.
    Map<String, String> proxyAuth = Map.of("X-Exgate-Proxy-Auth", "cHJveHl1c2VyOnByb3h5LXBhc3M=");
    WebResourceResponse response = intercept(client, hello, proxyAuth);
    assertTrue(body(response).contains("Hello, sw"));
    assertEquals(hello, gateway.server.lastProxiedUrl());
    // The client added the cookie set for the target URL, which shows the request went through the
    // proxy with cookies.
    assertEquals("sid=abc", gateway.server.lastProxiedHeaders().get("Cookie"));

    // redirected to another host: a relative Location resolves against it, and it gets its own cookies only
    String other = "http://localhost:" + gateway.server.getPort();
    CookieManager.getInstance().setCookie(other, "sid=other");
    String moved = gateway.server.getUrl() + "/contents/redirect?to=" + URLEncoder.encode(other + "/contents/redirect?n=1", UTF_8);
    // The first hop moves to localhost, whose n=1 redirect then gives the relative "redirect?n=0".
    assertEquals(200, intercept(client, moved, proxyAuth).getStatusCode());
    assertEquals(other + "/contents/hello?name=redirected", gateway.server.lastProxiedUrl());
    assertEquals("sid=other", gateway.server.lastProxiedHeaders().get("Cookie"));
    gateway.server.stop();
    // Once the server is gone the connection fails, and the client returns null instead of
    // throwing.
    assertNull(intercept(client, hello, Map.of()));
  }
}
