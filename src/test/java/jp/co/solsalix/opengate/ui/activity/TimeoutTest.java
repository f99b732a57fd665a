/*
 * Tests the session timeout by back-dating the time a screen was suspended and then resuming it.
 * Past the limit the menu logs out with the TIMEOUT kind and returns to login with a toast. Within
 * the limit, or on a screen such as About that doesn't check, nothing happens. When the limit
 * can't be read from the server, an error toast shows and the screen stays.
 */
package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;

import java.util.Date;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the session timeout. */
@RunWith(RobolectricTestRunner.class)
public class TimeoutTest {

  @Rule
  public final GatewayRule gateway = new GatewayRule();

  /** Pauses the screen, moves its suspend time back by the seconds given, and resumes it. */
  private static void suspendFor(AbstractBaseActivity activity, int seconds) {
    // Calls the lifecycle methods directly, without a controller.
    Instrumentation instrumentation = new Instrumentation();
    instrumentation.callActivityOnPause(activity);
    // Set between pause and resume, so the resume sees the back-dated time in place of whatever
    // the pause recorded.
    activity.api.setLastSuspendTime(new Date(System.currentTimeMillis() - seconds * 1000L));
    instrumentation.callActivityOnResume(activity);
  }

  @Test
  public void logsOutAfterTheTimeout() {
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    // 601 and 599 seconds fall on either side of the server's limit, so this one logs out and the
    // other doesn't.
    suspendFor(menu, 601);
    Activity login = AppDriver.follow(menu);

    assertEquals(LoginActivity.class, login.getClass());
    assertEquals(login.getString(R.string.msgTimeout), ShadowToast.getTextOfLatestToast());
    // The logout reaches the server asynchronously and is recorded as TIMEOUT.
    waitFor(() -> "TIMEOUT".equals(gateway.server.lastLogoutType("tenant1", "taro")));
  }

  @Test
  public void staysWithinTheTimeoutOnScreensThatDontCheckAndOnErrors() {
    MenuActivity menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    suspendFor(menu, 599);
    AutherActivity about = AppDriver.start(AutherActivity.class);
    // The About screen does no check, so even 6000 seconds doesn't log out.
    suspendFor(about, 6000);
    // Runs pending main-thread work so that a late navigation would show up before the null
    // checks.
    shadowOf(menu.getMainLooper()).idle();
    assertNull(shadowOf(menu).getNextStartedActivity());
    assertNull(shadowOf(about).getNextStartedActivity());

    // Clears the cached limit so the next resume must ask the stopped server, which fails with the
    // unknown-error toast and no navigation.
    menu.api.clearTimeoutSecondCache();
    gateway.server.stop();
    suspendFor(menu, 601);
    waitFor(() -> menu.getString(R.string.msgUnknownError).equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(menu).getNextStartedActivity());
  }
}
