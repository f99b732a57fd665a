package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stub.gateway.GatewayServer;

/** Job 2: set up the device. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

  private GatewayServer server;
  private SetupActivity setup;

  @Before
  public void start() throws Exception {
    server = GatewayServer.start(0, Paths.get("stubs/gateway-server"));
    AppDriver.prepareDevice();
    setup = AppDriver.start(SetupActivity.class);
  }

  @After
  public void stop() {
    server.stop();
  }

  private void fill(String url, String tenant, String user, String password) {
    ((EditText) setup.findViewById(R.id.Setup_tServerUrl)).setText(url);
    ((EditText) setup.findViewById(R.id.Setup_tTenantCode)).setText(tenant);
    ((EditText) setup.findViewById(R.id.Setup_tLoginName)).setText(user);
    ((EditText) setup.findViewById(R.id.Setup_tLoginPassword)).setText(password);
    setup.findViewById(R.id.Setup_bUpdate).performClick();
  }

  private String alertAfter(String url, String tenant, String user, String password) {
    ShadowAlertDialog.reset();
    fill(url, tenant, user, password);
    // The progress dialog shows first; wait for the alert that follows it.
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  @Test
  public void registersTheTerminalAndOpensLogin() {
    fill(server.getUrl(), "tenant1", "taro", "taro-pass");
    Activity login = AppDriver.follow(setup);

    assertTrue(login instanceof LoginActivity);
    String terminalId = setup.api.getTerminalId();
    assertTrue(server.isRegistered("tenant1", "taro", terminalId));
    assertEquals("standard", setup.api.getDesignCode());
    assertEquals(terminalId.substring(0, 16),
        ((TextView) setup.findViewById(R.id.Setup_tUdid)).getText().toString());
  }

  @Test
  public void showsEachSetupError() {
    assertEquals(setup.getString(R.string.msgEmptyServerError), alertAfter("", "tenant1", "taro", "taro-pass"));
    assertEquals(setup.getString(R.string.msgIllegalServerError),
        alertAfter(server.getUrl() + "/contents/hello", "tenant1", "taro", "taro-pass"));
    assertEquals(setup.getString(R.string.msgEmptySetupInfoError), alertAfter(server.getUrl(), "tenant1", "taro", ""));
    // The stand-in's checkResultMessage, which reads like the app's own msgInvalidSetupInfoError.
    assertEquals("The login name or password is wrong.", alertAfter(server.getUrl(), "tenant1", "taro", "wrong"));
    assertTrue(!server.isRegistered("tenant1", "taro", setup.api.getTerminalId()));
  }

  @Test
  public void cancelClearCookiesAndCopyTheTerminalId() {
    CookieManager.getInstance().setCookie("http://example.com", "a=b");
    setup.findViewById(R.id.Setup_bClearCookies).performClick();
    assertEquals(null, CookieManager.getInstance().getCookie("http://example.com"));
    assertEquals(setup.getString(R.string.msgClearCookie), ShadowToast.getTextOfLatestToast());

    TextView terminalId = setup.findViewById(R.id.Setup_tUdid);
    terminalId.performLongClick();
    ClipboardManager clipboard = (ClipboardManager) setup.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(terminalId.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

    setup.findViewById(R.id.Setup_bCancel).performClick();
    Intent next = shadowOf(setup).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
  }
}
