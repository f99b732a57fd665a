/*
 * Drives OGMessagingService against the GatewayServer from GatewayRule. Incoming messages become
 * an alert on whatever screen is running, one at a time, and new tokens are sent to the gateway
 * for the logged-in terminal. Each test counts the shown dialogs before acting, because
 * ShadowAlertDialog keeps the dialogs of earlier steps. After each message the test idles the main
 * looper, so work the service posted there has run before anything is asserted.
 */
package jp.co.solsalix.opengate.service;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;


import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.ui.activity.LoginActivity;
import jp.co.solsalix.opengate.ui.activity.MenuActivity;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 14: push messages. */
@RunWith(RobolectricTestRunner.class)
public class OGMessagingServiceTest {

  @Rule
  public final GatewayRule gateway = new GatewayRule();

  /**
   * Builds a message in the notification form that RemoteMessage reads, carrying a title and a
   * body.
   */
  private static RemoteMessage message(String title, String body) {
    Bundle bundle = new Bundle();
    bundle.putString("gcm.n.e", "1");
    bundle.putString("gcm.n.title", title);
    bundle.putString("gcm.n.body", body);
    return new RemoteMessage(bundle);
  }

  @Test
  public void showsTheMessageAndSendsNewTokens() {
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    OpenGateApplication application = (OpenGateApplication) menu.getApplication();
    // The terminal ID is kept so the token can be looked up on the gateway later.
    String terminalId = ((jp.co.solsalix.opengate.api.OpenGateAPI) application.getObject("og.api")).getTerminalId();
    OGMessagingService service = Robolectric.buildService(OGMessagingService.class).create().get();
    int shown = ShadowAlertDialog.getShownDialogs().size();
    service.onMessageReceived(message("Maintenance", "The gateway stops on Sunday."));
    // The second message arrives while the first dialog is open and is dropped, so only one dialog
    // is added.
    service.onMessageReceived(message("Second", "Not shown while the first is open."));
    shadowOf(Looper.getMainLooper()).idle();

    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog belongs to the menu screen running at the time, not to the service.
    assertEquals(menu, ((ContextWrapper) dialog.getContext()).getBaseContext());
    assertEquals("Maintenance", shadowOf(dialog).getTitle().toString());
    assertEquals("The gateway stops on Sunday.", shadowOf(dialog).getMessage().toString());
    assertEquals(shown + 1, ShadowAlertDialog.getShownDialogs().size());
    // Dismissing with OK lets later messages show again; idling lets the click's work finish.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    service.onNewToken("token-1");
    // waitFor polls the gateway until it has stored the token for tenant1, taro and this terminal.
    waitFor(() -> "token-1".equals(gateway.server.notificationToken("tenant1", "taro", terminalId)));
    // without an API object the app makes one from the stored setup
    application.setObject("og.api", null);
    service.onNewToken("token-2");
    // The API made from the stored setup still sends under the same tenant, user and terminal ID.
    waitFor(() -> "token-2".equals(gateway.server.notificationToken("tenant1", "taro", terminalId)));
  }

  @Test
  public void showsNothingBeforeTheAppRunsAndAgainAfterOkOrBack() {
    OGMessagingService service = Robolectric.buildService(OGMessagingService.class).create().get();
    int shown = ShadowAlertDialog.getShownDialogs().size();
    // With no activity started yet, a message shows no dialog.
    service.onMessageReceived(message("Early", "No screen yet."));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());

    AppDriver.prepareDevice();
    AppDriver.start(LoginActivity.class);
    service.onMessageReceived(message("First", "One."));
    shadowOf(Looper.getMainLooper()).idle();
    // OK closes First, so Second can show as the next dialog.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    service.onMessageReceived(message("Second", "Two."));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(shown + 2, ShadowAlertDialog.getShownDialogs().size());
    assertEquals("Second", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    // Back closes the dialog as well, and Third then shows.
    ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    service.onMessageReceived(message("Third", "Three."));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(shown + 3, ShadowAlertDialog.getShownDialogs().size());
    assertEquals("Third", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
  }
}
