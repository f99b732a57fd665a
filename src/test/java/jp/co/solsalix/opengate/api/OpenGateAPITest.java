/*
 * Checks two things of the API object from OpenGateAPI.create: how replaceParams fills
 * $-placeholders from the account or a MenuDto, and how a cache.dat that cannot be read is
 * handled. The first test compares whole |-joined strings, so each placeholder's result sits in a
 * fixed slot. The second writes garbage into the cache file and checks both the create flag and
 * the dialog LoginActivity shows.
 */
package jp.co.solsalix.opengate.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.crypt.Hash;
import com.norsatix.exgate.lib.api.dto.MenuDto;

import java.io.FileOutputStream;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.LoginActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The placeholders of menu URLs and API calls, and a broken cache file. */
@RunWith(RobolectricTestRunner.class)
public class OpenGateAPITest {

  private final Context context = RuntimeEnvironment.getApplication();

  @Test
  public void replaceParamsFillsEachPlaceholderFromTheMenuOrTheAccount() {
    AppDriver.prepareDevice();
    OpenGateAPI api = OpenGateAPI.create(context, null).openGateAPI;
    // The callback ignores the outcome; only the stored tenant code matters here, read back below
    // as tenant+1.
    api.setTenantCode("tenant 1", new AsyncCallback<Void>() {
      @Override
      public void onResult(Void result) {
      }

      @Override
      public void onException(Exception e) {
      }
    });
    api.setLoginName("taro user");
    api.setLoginPassword("p&ss");
    api.setAutoAcceptPeriod("30");
    String all = "$LOGIN_NAME|$LOGIN_PASSWORD|$RAW_LOGIN_PASSWORD|$CONTENTS_KEY|$TERMINAL_ID|$TENANT_CODE"
        + "|$OS_TYPE|$EXGATE_LOGINNAME|$TEL_NO|$AUTO_ACCEPT_PASSWORD|$AUTO_ACCEPT_PERIOD|$REP_KEY_CLIENT_VERSION"
        + "|$LAST_SUSPEND_TIME";
    // The slots from $TERMINAL_ID on are the same with or without a menu: tenant code, OS type and
    // the account name under $EXGATE_LOGINNAME come URL-encoded (space as +), while $TEL_NO,
    // $AUTO_ACCEPT_PASSWORD and $LAST_SUSPEND_TIME come out empty.
    String common = "|" + api.getTerminalId() + "|tenant+1|Android|taro+user|||30|" + api.getClientVersion() + "|";

    // Without a menu, $LOGIN_PASSWORD is the SHA-1 hash of the account password,
    // $RAW_LOGIN_PASSWORD is the password URL-encoded (& as %26), and $CONTENTS_KEY is left in
    // place unreplaced.
    assertEquals("taro+user|" + Hash.SHA1("p&ss") + "|p%26ss|$CONTENTS_KEY" + common, api.replaceParams(all, null));

    MenuDto menu = new MenuDto();
    menu.loginName = "menu user";
    menu.loginPassword = "m&p";
    menu.contentsKey = "k/1";
    // A menu's own login name, password and contents key win, and its password is encoded, not
    // hashed; with false as the third argument nothing is URL-encoded.
    assertEquals("menu+user|m%26p|m%26p|k%2F1" + common, api.replaceParams(all, menu));
    assertEquals("menu user|m&p|k/1|tenant 1", api.replaceParams("$LOGIN_NAME|$LOGIN_PASSWORD|$CONTENTS_KEY|$TENANT_CODE", menu, false));
    assertTrue(api.replaceParams("$NOW", null).matches("\\d+(\\.\\d+)?"));
  }

  @Test
  public void aBrokenCacheFileIsDroppedAndReported() throws Exception {
    try (FileOutputStream out = context.openFileOutput("cache.dat", Context.MODE_PRIVATE)) {
      out.write("not a cache".getBytes());
    }
    // Reading the broken file sets cacheBroken and deletes the file, so the next create finds no
    // file and reports nothing.
    assertTrue(OpenGateAPI.create(context, null).cacheBroken);
    assertFalse(context.getFileStreamPath("cache.dat").exists());
    assertFalse(OpenGateAPI.create(context, null).cacheBroken);

    try (FileOutputStream out = context.openFileOutput("cache.dat", Context.MODE_PRIVATE)) {
      out.write("not a cache".getBytes());
    }
    // The same broken file, met when LoginActivity starts, is reported to the user as
    // msgCacheError.
    AppDriver.prepareDevice();
    LoginActivity login = AppDriver.start(LoginActivity.class);
    assertEquals(login.getString(R.string.msgCacheError),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }
}
