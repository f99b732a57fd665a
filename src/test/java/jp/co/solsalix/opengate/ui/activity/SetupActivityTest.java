/*
 * Tests device setup by form and by link. A good submission registers the terminal on the server,
 * stores the design code and opens login, while each bad field gives its own alert and registers
 * nothing. The screen clears cookies, copies the terminal id on a long click and cancels to login.
 * A setup link, plain or with its query AES-encrypted in p=, fills the fields and submits on its
 * own.
 */
package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 (set up the device) and 3 (set up from a link). */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

  @Rule
  public final GatewayRule gateway = new GatewayRule();
  /**
   * Made fresh in each test after the device is prepared; its api holds the terminal id that the
   * server registers.
   */
  private SetupActivity setup;

  @Before
  public void start() throws Exception {
    AppDriver.prepareDevice();
    setup = AppDriver.start(SetupActivity.class);
  }

  private String alertAfter(String url, String tenant, String user, String password) {
    // Clears earlier dialogs so the alert read belongs to this submission.
    ShadowAlertDialog.reset();
    AppDriver.submitSetup(setup, url, tenant, user, password);
    return AppDriver.alertMessage();
  }

  @Test
  public void registersTheTerminalAndOpensLogin() {
    AppDriver.submitSetup(setup, gateway.server.getUrl(), "tenant1", "taro", "taro-pass");
    Activity login = AppDriver.follow(setup);

    assertTrue(login instanceof LoginActivity);
    String terminalId = setup.api.getTerminalId();
    assertTrue(gateway.server.isRegistered("tenant1", "taro", terminalId));
    assertEquals("standard", setup.api.getDesignCode());
    // The screen shows only the first 16 characters of the terminal id.
    assertEquals(terminalId.substring(0, 16),
        ((TextView) setup.findViewById(R.id.Setup_tUdid)).getText().toString());
  }

  @Test
  public void showsEachSetupError() {
    // The checks run in this order: empty server URL, a URL that answers but is not the gateway,
    // empty password, then the server's own refusal.
    assertEquals(setup.getString(R.string.msgEmptyServerError), alertAfter("", "tenant1", "taro", "taro-pass"));
    assertEquals(setup.getString(R.string.msgIllegalServerError),
        alertAfter(gateway.server.getUrl() + "/contents/hello", "tenant1", "taro", "taro-pass"));
    assertEquals(setup.getString(R.string.msgEmptySetupInfoError), alertAfter(gateway.server.getUrl(), "tenant1", "taro", ""));
    assertEquals("Wrong login name or password.", alertAfter(gateway.server.getUrl(), "tenant1", "taro", "wrong"));
    // None of the failed attempts registers the terminal.
    assertTrue(!gateway.server.isRegistered("tenant1", "taro", setup.api.getTerminalId()));
  }

  @Test
  public void cancelClearCookiesAndCopyTheTerminalId() {
    // A cookie is set first so the clear can be seen to remove it.
    CookieManager.getInstance().setCookie("http://example.com", "a=b");
    setup.findViewById(R.id.Setup_bClearCookies).performClick();
    assertEquals(null, CookieManager.getInstance().getCookie("http://example.com"));
    assertEquals(setup.getString(R.string.msgClearCookie), ShadowToast.getTextOfLatestToast());

    TextView terminalId = setup.findViewById(R.id.Setup_tUdid);
    // A long click on the terminal id puts its shown text on the clipboard.
    terminalId.performLongClick();
    ClipboardManager clipboard = (ClipboardManager) setup.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(terminalId.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    setup.findViewById(R.id.Setup_bCancel).performClick();
    Intent next = shadowOf(setup).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
  }

  private Activity openLink(String link) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    // Launches as the system would for a link, then follows to the screen the launch started.
    return AppDriver.follow(AppDriver.start(intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))));
  }

  /** The link's query in p=, as the link protocol carries it: AES/ECB with the app's link key, Base64. */
  private static String encrypted(String text) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
    // Arrays.copyOf cuts the key text's UTF-8 bytes to 16, or pads them with zeros, giving an
    // AES-128 key.
    byte[] key = Arrays.copyOf("solsalix.OpenGate".getBytes(StandardCharsets.UTF_8), 16);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
    String base64 = Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    // Base64 may hold '+', '/' and '=', so the value is URL-encoded to survive as the p= query
    // value.
    return URLEncoder.encode(base64, "UTF-8");
  }

  @Test
  public void aLinkFillsTheFieldsAndSetsUpByItself() throws Exception {
    String hostPort = "127.0.0.1:" + gateway.server.getPort();
    // useSSL=0 turns the exgate link into an http URL with the same host, port and path.
    Activity fromLink = openLink("exgate://" + hostPort + "/gw?tenantCode=tenant1&loginName=taro&loginPassword=taro-pass&useSSL=0");
    assertEquals("http://" + hostPort + "/gw",
        ((TextView) fromLink.findViewById(R.id.Setup_tServerUrl)).getText().toString());
    assertTrue(AppDriver.follow(fromLink) instanceof LoginActivity);
    // The terminal id comes from the setup screen made before the test; the link's setup registers
    // that same id.
    assertTrue(gateway.server.isRegistered("tenant1", "taro", setup.api.getTerminalId()));

    Activity fromEncrypted = openLink("exgate://setup?p="
        + encrypted(hostPort + "/gw?tenantCode=tenant1&loginName=hanako&loginPassword=hanako-pass&useSSL=0"));
    assertEquals("hanako", ((TextView) fromEncrypted.findViewById(R.id.Setup_tLoginName)).getText().toString());
    assertTrue(AppDriver.follow(fromEncrypted) instanceof LoginActivity);
    assertTrue(gateway.server.isRegistered("tenant1", "hanako", setup.api.getTerminalId()));
  }
}
