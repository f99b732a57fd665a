/*
 * Drives the login screen against the gateway server. A good login builds the menu from the
 * server's entries and shows its welcome message, while wrong credentials, an empty password or a
 * device that has not been set up each produce an alert. The options menu opens the setup and
 * about screens.
 */
package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.LinearLayout;


import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 4: log in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

  @Rule
  public final GatewayRule gateway = new GatewayRule();

  private String alertAfterLogin(LoginActivity login, String user, String password) {
    // Clears earlier dialogs so alertMessage reads the alert from this submission only.
    ShadowAlertDialog.reset();
    AppDriver.submitLogin(login, user, password);
    return AppDriver.alertMessage();
  }

  @Test
  public void opensTheMenuWithTheServersEntries() {
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");

    LinearLayout rows = menu.findViewById(R.id.Menu_vMenu);
    // Row 0 of the layout is not a menu entry, which is also why the child count below is one more
    // than the cached entries.
    Button first = rows.getChildAt(1).findViewById(R.id.Menu_bMenu);
    assertEquals("Auto login", first.getText().toString());
    assertEquals(menu.api.getMenuCache().size() + 1, rows.getChildCount());
    // The server's welcome text is shown as an alert after login.
    assertEquals("Welcome to tenant1.", AppDriver.alertMessage());

    LoginActivity again = AppDriver.start(LoginActivity.class);
    assertEquals("Wrong login name or password.", alertAfterLogin(again, "taro", "wrong"));
  }

  @Test
  public void showsLoginErrors() {
    // The device is prepared but not set up, so a login with valid credentials fails with the
    // setup error; an empty password fails before any server check.
    AppDriver.prepareDevice();
    LoginActivity login = AppDriver.start(LoginActivity.class);
    assertEquals(login.getString(R.string.msgIllegalServerErrorExceptSetup), alertAfterLogin(login, "taro", "taro-pass"));
    assertEquals(login.getString(R.string.msgEmptyLoginError), alertAfterLogin(login, "taro", ""));
  }

  @Test
  public void optionsMenuReachesSetupAndAbout() {
    AppDriver.prepareDevice();
    LoginActivity login = AppDriver.start(LoginActivity.class);
    shadowOf(login).clickMenuItem(R.id.Login_Menu_go_setting);
    assertEquals(SetupActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    shadowOf(login).clickMenuItem(R.id.Login_Menu_go_auther);
    assertEquals(AutherActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
  }
}
