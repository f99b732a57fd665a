/*
 * Tests the local HTTP proxy, started either by opening menu entry 9 or directly through
 * LocalProxy.startNew. The receiver registered before each test records every start and stop
 * broadcast. startedPort reads a proxy's port from those broadcasts, and get sends requests
 * through that port while the gateway rule's server records what the proxy forwarded. The proxy
 * class keeps a static connector type and the proxy settings are global, so the teardown stops
 * every directly started proxy and resets both, keeping one test's setup out of the next.
 */
package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import com.norsatix.exgate.lib.proxy.Config;
import com.norsatix.exgate.lib.proxy.LocalProxy;
import com.norsatix.exgate.lib.proxy.ProxySettings;
import com.norsatix.exgate.lib.proxy.remoteproxy.ForwardProxyConfig;
import com.norsatix.exgate.lib.proxy.remoteproxy.RemoteProxyType;
import com.norsatix.exgate.lib.proxy.remoteproxy.ReverseProxyConfig;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.ProxyChangeListener;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 11: the local proxy. */
@RunWith(RobolectricTestRunner.class)
public class LocalProxyTest {

  /**
   * Actions of the broadcasts a proxy sends when it starts and when it stops; a start broadcast
   * carries the proxy's port in the extra "localProxyPort".
   */
  private static final String START = "jp.co.solsalix.exgate.proxy.start";
  private static final String STOP = "jp.co.solsalix.exgate.proxy.stop";
  /** Base64("proxyuser:proxy-pass"), the tenant's proxy auth token. */
  private static final String TOKEN = "cHJveHl1c2VyOnByb3h5LXBhc3M=";

  @Rule
  public final GatewayRule gateway = new GatewayRule();
  /**
   * Start and stop broadcasts in the order they arrived; startedPort counts the start entries, and
   * the first test reads the last entry to see the stop.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Proxies started by startProxy, so their number is also the count of start broadcasts to wait
   * for, and the teardown can stop each one.
   */
  private final List<LocalProxy> proxies = new ArrayList<>();

  @Before
  public void start() throws Exception {
    IntentFilter filter = new IntentFilter(START);
    filter.addAction(STOP);
    // An intent matches only if each of its categories is in the filter, so this lets broadcasts
    // that carry "default" through as well as those with no category.
    filter.addCategory("default");
    // Not exported, so only broadcasts sent from inside the app reach this receiver.
    RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter, Context.RECEIVER_NOT_EXPORTED);
  }

  @After
  public void stop() {
    // Stops directly started proxies first; a proxy owned by a WebViewActivity is not in this
    // list.
    proxies.forEach(LocalProxy::stop);
    // Undoes switchSSLConnectorType, which the second test calls and which would otherwise carry
    // over into later tests.
    LocalProxy.resetSSLConnectorType();
    ProxySettings.resetProxy(RuntimeEnvironment.getApplication());
    gateway.server.stop();
  }

  /** The local port of the count-th proxy start broadcast, waiting for it. */
  private int startedPort(int count) {
    // Waits until at least count start broadcasts exist; after a restart, count 2 skips the first
    // and returns the second port, and a broadcast without the extra gives -1.
    waitFor(() -> broadcasts.stream().filter(i -> i.getAction().equals(START)).count() >= count);
    return broadcasts.stream().filter(i -> i.getAction().equals(START)).skip(count - 1).findFirst().get()
        .getIntExtra("localProxyPort", -1);
  }

  /** Sends a GET for url through the HTTP proxy on 127.0.0.1:port; returns "status body". */
  private static String get(int port, String url) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
        new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
    // HttpURLConnection throws from getInputStream for codes of 400 and above, so errors such as
    // the proxy's 500 page are read from the error stream.
    InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    // The response code is cached after the first call, so this doesn't send the request again;
    // e.g. "200 <html>...".
    return c.getResponseCode() + " " + out;
  }

  /** Logs in and opens menu 9 (useProxy) from the Menu screen; returns when the WebView has loaded. */
  private ActivityController<WebViewActivity> openProxyMenu() {
    // Registered before the WebView opens, so ProxyChangeListener.proxy records the proxy the web
    // screen sets.
    ProxyChangeListener.register();
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    AppDriver.entry(menu, 9).performClick();
    // setup() runs create, start and resume on the intent that the menu click started.
    ActivityController<WebViewActivity> web =
        Robolectric.buildActivity(WebViewActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
    WebView view = web.get().findViewById(R.id.Web_vWeb);
    // The page load is asynchronous; without this wait the start broadcast and the loaded URL may
    // not exist yet.
    waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
    return web;
  }

  @Test
  public void sendsTheContentsThroughTheLocalProxyAndStopsOnLeaving() throws Exception {
    // no WebView has registered its proxy receiver yet: nothing takes the proxy
    assertFalse(ProxySettings.setProxy(RuntimeEnvironment.getApplication(), "localhost", 1));
    ActivityController<WebViewActivity> web = openProxyMenu();
    int port = startedPort(1);
    String site = gateway.server.getUrl() + "/contents/hello?name=proxy";
    assertTrue(shadowOf((WebView) web.get().findViewById(R.id.Web_vWeb)).getLastLoadedUrl().startsWith(site));
    // The WebView's proxy points at the same port that the start broadcast announced.
    assertEquals("localhost:" + port, ProxyChangeListener.proxy);

    String answer = get(port, site);
    assertTrue(answer, answer.startsWith("200 ") && answer.contains("<h1>Hello, proxy</h1>"));
    // The server sees the original site URL, which shows the request went through the proxy to the
    // gateway.
    assertEquals(site, gateway.server.lastProxiedUrl());
    Map<String, String> headers = gateway.server.lastProxiedHeaders();
    assertEquals(TOKEN, headers.get("X-Exgate-Proxy-Auth"));
    assertEquals("pdf", headers.get("X-Exgate-Available-Viewers"));
    assertEquals("9", headers.get("X-Exgate-Contents-Id"));
    // With the gateway down the proxy can't forward, so it answers 500 with its default error
    // page.
    gateway.server.stop();
    answer = get(port, site);
    assertTrue(answer, answer.startsWith("500 ") && answer.contains("The page could not be loaded."));

    // Destroying the web screen stops its proxy; the last broadcast must be a stop, and after that
    // the port refuses connections.
    web.pause().stop().destroy();
    waitFor(() -> broadcasts.get(broadcasts.size() - 1).getAction().equals(STOP));
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void putsTheTokenAfterTheUserAgentAndRestartsWithTheOtherConnector() throws Exception {
    gateway.server.stop();
    // Replaces the server with one whose tenant proxy settings name User-Agent as the header that
    // carries the token.
    gateway.server = AppDriver.startServerWith(
        tenant -> ((Map<String, Object>) tenant.get("proxySettings")).put("authHeaderKey", "User-Agent"));
    ActivityController<WebViewActivity> web = openProxyMenu();
    String site = gateway.server.getUrl() + "/contents/hello?name=ua";
    assertTrue(get(startedPort(1), site).startsWith("200 "));
    // With User-Agent as the auth header, the token is appended as " EXGATE " plus the token
    // instead of replacing the header.
    assertTrue(gateway.server.lastProxiedHeaders().get("User-Agent").endsWith(" EXGATE " + TOKEN));

    // The connector type is static, so the restarted proxy uses the other type; the restart sends
    // a second start broadcast, read with count 2.
    LocalProxy.switchSSLConnectorType();
    web.get().restartLocalProxy();
    int port = startedPort(2);
    assertEquals("localhost:" + port, ProxyChangeListener.proxy);
    assertTrue(get(port, site).startsWith("200 "));
  }

  /**
   * Starts a proxy without any WebView, adding the same auth header as the tenant's; the port
   * comes from the start broadcast numbered by the list size, so the first gives 1 and the second
   * gives 2.
   */
  private int startProxy(RemoteProxyType type, Object remote) {
    Config config = new Config();
    config.customHeaders = Map.of("X-Exgate-Proxy-Auth", TOKEN);
    config.remoteProxyType = type;
    config.remoteProxyConfig = remote;
    proxies.add(LocalProxy.startNew(config));
    return startedPort(proxies.size());
  }

  @Test
  public void reverseHttpsAndFailureRules() throws Exception {
    // Every 500 answer below has this body in place of the default page.
    LocalProxy.setErrorPage(() -> "<p>error page</p>");
    String site = gateway.server.getUrl() + "/contents/hello?name=r";
    ReverseProxyConfig reverse = new ReverseProxyConfig();
    // Requests go to this reverse proxy path on the gateway, yet the server still records the
    // original site as the proxied URL.
    reverse.url = gateway.server.getUrl() + "/proxy/tenant1";
    String answer = get(startProxy(RemoteProxyType.REVERSE, reverse), site);
    assertTrue(answer, answer.startsWith("200 ") && answer.contains("Hello, r"));
    assertEquals(site, gateway.server.lastProxiedUrl());
    assertTrue(gateway.server.requests().contains("GET /proxy/tenant1"));

    // Loopback socket on a free port with a backlog of 1, acting as a forward proxy that reads one
    // line and never answers.
    try (ServerSocket far = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      ForwardProxyConfig forward = new ForwardProxyConfig();
      forward.host = "127.0.0.1";
      forward.port = far.getLocalPort();
      // With this set, the http site is reached through a CONNECT tunnel to the gateway's host and
      // port, as the assertion below shows.
      forward.shouldTransformHttpToHttps = true;
      int port = startProxy(RemoteProxyType.FORWARD, forward);
      // Accepts one connection, returns its request line and closes it without a reply, so the
      // proxy's tunnel fails.
      CompletableFuture<String> asked = CompletableFuture.supplyAsync(() -> {
        try (Socket s = far.accept()) {
          return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        } catch (Exception e) {
          return e.toString();
        }
      });
      assertEquals("500 <p>error page</p>", get(port, site));
      // The forward proxy was asked to tunnel to the gateway's port, not sent a plain GET.
      assertEquals("CONNECT 127.0.0.1:" + gateway.server.getPort() + " HTTP/1.1", asked.get());
      // Once the socket is closed, connections to the forward proxy are refused, and the answer is
      // still 500 with the set error page.
      far.close();
      assertEquals("500 <p>error page</p>", get(port, site));
    }
  }
}
