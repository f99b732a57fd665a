/*
 * Tests the menu screen after login. Each entry type opens its own target: an auto-login form
 * post, an in-app web view, the external browser or another app's activity. The logout button, the
 * options item and the back key each log out once on the server. The notification item shows the
 * server's count as a badge and opens the notification page.
 */
package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.follow;
import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static jp.co.solsalix.opengate.ui.activity.WebViewActivityTest.host;
import static jp.co.solsalix.opengate.ui.activity.WebViewActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.norsatix.exgate.lib.api.dto.MenuDto;


import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.HostWebView;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 5 (open a menu entry), 6 (log out) and 7 (notifications). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostWebView.class)
public class MenuActivityTest {

  @Rule
  public final GatewayRule gateway = new GatewayRule();
  /**
   * Set by each test's login; entry reads buttons from it.
   */
  private MenuActivity menu;

  private Button entry(int id) {
    return AppDriver.entry(menu, id);
  }

  @Test
  public void eachEntryOpensWhatItsTypeSays() {
    menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    // The comment text sits in the same row as entry 1's button, so it is found through the
    // button's parent.
    assertEquals("Posts the login form for you", ((TextView) ((View) entry(1).getParent())
        .findViewById(R.id.Menu_tComment)).getText().toString());

    // Entry 1 posts a login form; the HostWebView shadow records each post as the URL, a space and
    // the form body.
    HostWebView autoLogin = host(open(menu, 1));
    waitFor(() -> !autoLogin.getPosts().isEmpty());
    assertEquals(gateway.server.getUrl() + "/contents/login loginName=menu-user&loginPassword=menu-pass", autoLogin.getPosts().get(0));

    // Entries 2, 4 and 7 open in the web view, and each stores its MenuDto under "og.menu.dto"
    // with the entry's id.
    for (int id : new int[] {2, 4, 7}) {
      open(menu, id);
      assertEquals(id, ((MenuDto) menu.getStoreObject("og.menu.dto")).idContents);
    }

    // Entry 3 opens the external browser with an ACTION_VIEW of the content URL.
    entry(3).performClick();
    Intent browser = shadowOf(menu).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(gateway.server.getUrl() + "/contents/hello?name=taro", browser.getDataString());

    // Entry 5 starts another app's activity by its component name.
    entry(5).performClick();
    assertEquals("com.example.viewer.MainActivity", shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
  }

  private long logouts() {
    // Each way of leaving adds one logout request, so the count rises 1, 2, 3 below.
    return gateway.server.requests().stream().filter(r -> r.endsWith("/logout")).count();
  }

  @Test
  public void buttonMenuItemAndBackKeyLogOut() {
    menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    menu.findViewById(R.id.Menu_bLogout).performClick();
    waitFor(() -> logouts() == 1);
    // Leaving by hand is recorded as LOGOUT; TimeoutTest checks the TIMEOUT kind.
    assertEquals("LOGOUT", gateway.server.lastLogoutType("tenant1", "taro"));
    assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

    shadowOf(menu).clickMenuItem(R.id.Menu_Menu_logout);
    waitFor(() -> logouts() == 2);
    assertEquals(LoginActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

    // Both the down and up events are sent, since the back handling may act on either.
    menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    waitFor(() -> logouts() == 3);
    assertTrue(menu.isFinishing());
  }

  private Menu optionsMenu() {
    // The options menu is built asynchronously, so it can be null right after login.
    waitFor(() -> shadowOf(menu).getOptionsMenu() != null);
    return shadowOf(menu).getOptionsMenu();
  }

  @Test
  public void notificationItemFollowsTheCounts() {
    menu = AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass");
    // The notification item appears only after the counts arrive from the server.
    waitFor(() -> optionsMenu().findItem(R.id.Menu_Menu_notification) != null);
    View item = optionsMenu().findItem(R.id.Menu_Menu_notification).getActionView();
    // The first user has 2 notifications, shown as the badge text.
    assertEquals("2", ((TextView) item.findViewById(R.id.Notification_Menu_Badge)).getText().toString());

    item.findViewById(R.id.Notification_Menu_Image).performClick();
    WebViewActivity web = (WebViewActivity) follow(menu);
    WebView page = web.findViewById(R.id.Web_vWeb);
    assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(gateway.server.getUrl() + "/notification/?loginName=taro"));

    // The second user has none, so the badge is hidden but the item stays.
    menu = AppDriver.login(gateway.server.getUrl(), "hanako", "hanako-pass");
    waitFor(() -> optionsMenu().findItem(R.id.Menu_Menu_notification) != null);
    assertEquals(View.INVISIBLE, optionsMenu().findItem(R.id.Menu_Menu_notification).getActionView()
        .findViewById(R.id.Notification_Menu_Badge).getVisibility());
  }
}
