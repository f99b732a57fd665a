/*
 * Drives the WebView screen in Robolectric: each test logs in against the server from GatewayRule,
 * taps a menu entry and then checks what the page did. The HostWebView shadow, registered through
 * @Config, records the pages, posts, loaded URLs, loaded data and navigation calls of every
 * WebView. The tests read those records instead of rendering anything. Page loads are
 * asynchronous, so the tests poll with waitFor (through waitForPage) before they assert. The
 * helpers chain in order: open starts the screen, host gets the shadow of its WebView, and
 * waitForPage waits for text in that shadow.
 */
package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.norsatix.exgate.lib.api.crypt.Hash;
import com.norsatix.exgate.lib.api.utils.ResourceUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.HostWebView;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.gateway.GatewayServer;

/** Job 8: web contents. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class WebViewActivityTest {

  /**
   * Every test reaches the server it logs in to through gateway.server, so menu URLs and request
   * logs come from that one instance.
   */
  @Rule
  public final GatewayRule gateway = new GatewayRule();

  /** Taps the menu entry with this id and returns the WebView screen it opens. */
  static WebViewActivity open(MenuActivity menu, int id) {
    // The click only queues the start of the next screen; follow returns the activity it started.
    // The cast throws ClassCastException if the entry opens any screen other than WebViewActivity.
    AppDriver.entry(menu, id).performClick();
    return (WebViewActivity) AppDriver.follow(menu);
  }

  static HostWebView host(WebView webView) {
    // This yields a HostWebView only because @Config installs it as the WebView shadow; without
    // that, the cast throws.
    return Shadow.extract(webView);
  }

  static HostWebView host(WebViewActivity web) {
    // Looks up the screen's main WebView by its layout id; popups opened later are other WebView
    // instances.
    return host((WebView) web.findViewById(R.id.Web_vWeb));
  }

  static void waitForPage(HostWebView host, String text) {
    // getPage is null until the first page arrives, so the null check has to come before contains.
    waitFor(() -> host.getPage() != null && host.getPage().contains(text));
  }

  @Test
  public void loadsEachMenuTypeAsItSays() {
    // Entries 1, 2, 4 and 6 below are menu ids from the server's data for this tenant, and each
    // one exercises a different menu type.
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");

    HostWebView autoLogin = host(open(menu, 1));
    waitForPage(autoLogin, "Logged in as menu-user.");
    // Entry 1 logs in by posting: the shadow records exactly one post, the login URL followed by
    // the form body built from the menu's own credentials.
    assertEquals(List.of(gateway.server.getUrl() + "/contents/login loginName=menu-user&loginPassword=menu-pass"),
        autoLogin.getPosts());
    List<String> requests = gateway.server.requests();
    int logout = requests.indexOf("GET /contents/logout");
    // indexOf gives -1 for a missing request, so this checks that the logout GET happened and came
    // before the login POST. If the POST is missing, the bound is -1 and the check fails too.
    assertTrue(requests.toString(), 0 <= logout && logout < requests.indexOf("POST /contents/login"));

    waitForPage(host(open(menu, 2)), "<h1>Hello</h1>");
    // Entry 4 passes basic auth with no dialog, because the credentials come from the menu.
    waitForPage(host(open(menu, 4)), "Basic auth passed as basic-user.");

    HostWebView passwordChange = host(open(menu, 6));
    waitForPage(passwordChange, "newPassword");
    // Entry 6 appends the tenant, the login name and the SHA-1 hex of the password as a query to
    // the page URL.
    assertTrue(passwordChange.getLastLoadedUrl(), passwordChange.getLastLoadedUrl().endsWith(
        "?tenantCode=tenant1&loginName=taro&loginPassword=" + Hash.SHA1("taro-pass")));
  }

  @Test
  public void answersBasicAuthByRealm() {
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    WebViewActivity link = open(menu, 6);
    HostWebView host = host(link);
    waitForPage(host, "newPassword");

    List<String> answers = new ArrayList<>();
    HttpAuthHandler recorder = new HttpAuthHandler() {
      @Override
      public void proceed(String username, String password) {
        answers.add(username + ":" + password);
      }

      @Override
      public void cancel() {
        answers.add("cancel");
      }
    };
    // A repeat request for the proxy realm on the same host follows; the expected list asserts it
    // is cancelled, not answered again.
    host.getWebViewClient().onReceivedHttpAuthRequest(link.findViewById(R.id.Web_vWeb), recorder, "127.0.0.1", "EXGATE_PROXY_AUTH");
    host.getWebViewClient().onReceivedHttpAuthRequest(link.findViewById(R.id.Web_vWeb), recorder, "127.0.0.1", "EXGATE_PROXY_AUTH");
    // The first request is answered from the proxy settings, the second with cancel.
    assertEquals(List.of("proxyuser:proxy-pass", "cancel"), answers);

    // not a type 5 menu: the user is asked, and the NTLM realm still gets its prefix
    ((WebView) link.findViewById(R.id.Web_vWeb)).loadUrl(gateway.server.getUrl() + "/contents/basic");
    // The dialog is shown asynchronously, so the test waits until one exists and is visible before
    // using its fields.
    waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.Web_Basic_Auth_Dialog_tUserName)).setText("basic-user");
    ((EditText) dialog.findViewById(R.id.Web_Basic_Auth_Dialog_tPassword)).setText("basic-pass");
    // The positive button sends the typed name and password; the page text proves the server
    // accepted the name with its prefix.
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitForPage(host, "Basic auth passed as basic-user.");
  }

  @Test
  public void optionsMenuKeysAndPopups() {
    WebViewActivity web = open(AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass"), 6);
    WebView main = web.findViewById(R.id.Web_vWeb);
    waitForPage(host(main), "newPassword");
    // A second page gives the main WebView a history, so the back key later has somewhere to go.
    main.loadUrl(gateway.server.getUrl() + "/contents/hello");
    waitForPage(host(main), "Hello");

    // Simulates the page opening a new window; the screen hosts it in its own WebView.
    WebView popup = host(main).openWindow(gateway.server.getUrl() + "/contents/hello?name=one");
    waitForPage(host(popup), "Hello, one");
    popup.loadUrl(gateway.server.getUrl() + "/contents/hello?name=two");
    waitForPage(host(popup), "Hello, two");
    // The popup's tag is the view holding it, which the screen adds to its main layout.
    View dialog = (View) popup.getTag();
    ViewGroup layout = web.findViewById(R.id.Web_vLayout);
    assertEquals(layout, dialog.getParent());
    for (int item : new int[] {R.id.Web_Menu_back, R.id.Web_Menu_forward, R.id.Web_Menu_reload, R.id.Web_Menu_stop}) {
      assertTrue(shadowOf(web).clickMenuItem(item));
    }
    // With a popup open, all four menu actions go to the top popup and none go to the main
    // WebView.
    assertEquals(List.of(1, 1, 1, 1), counts(host(popup)));
    assertEquals(List.of(0, 0, 0, 0), counts(host(main)));

    dialog.findViewById(R.id.Web_Dialog_bClose).performClick();
    // The close button detaches the popup's view from the layout.
    assertEquals(null, dialog.getParent());
    WebView second = host(main).openWindow(gateway.server.getUrl() + "/contents/hello?name=three");
    host(second).getWebChromeClient().onCloseWindow(second);
    // A popup closed by the page through onCloseWindow is also removed, so only the main content
    // stays in the layout.
    assertEquals(1, layout.getChildCount());
    shadowOf(web).clickMenuItem(R.id.Web_Menu_reload);
    web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    // With no popups, reload and the back key act on the main WebView: one back and one reload, in
    // the order back, forward, reload, stop.
    assertEquals(List.of(1, 0, 1, 0), counts(host(main)));
    // The back key went to the page history, so the screen stays open.
    assertTrue(!web.isFinishing());
    shadowOf(web).clickMenuItem(R.id.Web_Menu_back_to_menu);
    assertTrue(web.isFinishing());
  }

  @Test
  public void pagesPassNoBadCertificateStartNoScreenByNameAndGetTheLocationOnlyWhenAllowed() {
    WebViewActivity web = open(AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass"), 6);
    WebView webView = web.findViewById(R.id.Web_vWeb);
    waitForPage(host(webView), "newPassword");

    List<String> answers = new ArrayList<>();
    host(webView).getWebViewClient().onReceivedSslError(webView, new SslErrorHandler() {
      @Override
      public void proceed() {
        answers.add("proceed");
      }

      @Override
      public void cancel() {
        answers.add("cancel");
      }
    }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=site", "CN=self", "", ""), "https://site/"));
    // An untrusted certificate is cancelled and never allowed to proceed.
    assertEquals(List.of("cancel"), answers);

    host(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
        "intent:#Intent;component=jp.co.solsalix.opengate.kccs/jp.co.solsalix.opengate.ui.activity.SetupActivity;end");
    Intent started = shadowOf(web).getNextStartedActivity();
    // The started intent has its component cleared and the browsable category added, so the link
    // can only reach apps that accept browsable intents.
    assertEquals(null, started.getComponent());
    assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

    List<Boolean> allowed = new ArrayList<>();
    // Deny first, then allow. Each pass opens a new prompt, and the latest dialog is always the
    // one just opened.
    for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
      host(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://site",
          (origin, allow, retain) -> allowed.add(allow));
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
      // Idling the main looper runs the work the click queued, so the callback has fired before
      // the next prompt.
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(List.of(false, true), allowed);
  }

  /**
   * Same order as the menu items clicked in the popup test: back, forward, reload, stop.
   */
  private static List<Integer> counts(HostWebView host) {
    return List.of(host.getGoBackInvocations(), host.getGoForwardInvocations(), host.getReloadInvocations(),
        host.getStopInvocations());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void javascriptInterface() throws Exception {
    WebViewActivity web = open(AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass"), 6);
    HostWebView host = host(web);
    waitForPage(host, "newPassword");
    CookieManager.getInstance().setCookie(gateway.server.getUrl(), "session=1");
    // Calls the page's script interface directly; it clears cookies and shows a toast when done.
    host.runScript("exgateJSI.clearCookies()");
    waitFor(() -> web.getString(R.string.msgClearCookie).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(null, CookieManager.getInstance().getCookie(gateway.server.getUrl()));

    // the page's script tells of the change; other menu entries remain: back to the menu
    changePassword(web);
    waitFor(web::isFinishing);

    // only password change entries: log out
    GatewayServer only = AppDriver.startServerWith(
        tenant -> ((List<Map<String, Object>>) tenant.get("menus")).removeIf(m -> !"6".equals(m.get("id").toString())));
    try {
      WebViewActivity last = open(AppDriver.login(only.getUrl(), "taro", "taro-pass"), 6);
      waitForPage(host(last), "newPassword");
      changePassword(last);
      // With no other entry to return to, the app logs out with type LOGOUT and starts the login
      // screen.
      waitFor(() -> "LOGOUT".equals(only.lastLogoutType("tenant1", "taro")));
      assertEquals(LoginActivity.class.getName(), shadowOf(last).getNextStartedActivity().getComponent().getClassName());
    } finally {
      // Stopping in finally keeps this extra server from outliving a failed assertion.
      only.stop();
    }
  }

  /** Sends the password change form as the user does. */
  private static void changePassword(WebViewActivity web) {
    // The last URL carries the credentials as a query; clearing it lets the form post the same
    // fields in the body instead.
    String server = Uri.parse(host(web).getLastLoadedUrl()).buildUpon().clearQuery().build().toString();
    ((WebView) web.findViewById(R.id.Web_vWeb)).postUrl(server, ("tenantCode=tenant1&loginName=taro&loginPassword="
        + Hash.SHA1("taro-pass") + "&newPassword=taro-pass").getBytes());
  }

  @Test
  public void showsTheErrorPageAndRunsTheContentsHook() throws Exception {
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    WebViewActivity web = open(menu, 1);
    WebView webView = web.findViewById(R.id.Web_vWeb);
    waitForPage(host(webView), "Logged in as menu-user.");
    int closedPort;
    // Binding port 0 takes a free port; closing the socket leaves nothing listening there, so the
    // load below fails to connect.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    webView.loadUrl("http://127.0.0.1:" + closedPort + "/");
    waitFor(() -> host(webView).getLastLoadData() != null);
    // On a failed load the screen replaces the page with the error.html asset, loaded as data.
    assertEquals(ResourceUtils.getAssetAsString(web, "error.html"), host(webView).getLastLoadData().data);

    CookieManager.getInstance().setCookie(gateway.server.getUrl(), "session=1");
    webView.loadUrl(gateway.server.getUrl() + "/contents/expired");
    waitFor(web::isFinishing);
    // The expired page closes the screen and clears the server's cookies.
    assertEquals(null, CookieManager.getInstance().getCookie(gateway.server.getUrl()));
    // The menu starts a new WebView screen for the same entry, and it logs in again as menu-user.
    WebViewActivity again = (WebViewActivity) AppDriver.follow(menu);
    waitForPage(host(again), "Logged in as menu-user.");
  }
}
