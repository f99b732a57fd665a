package jp.co.solsalix.opengate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.norsatix.exgate.lib.api.dto.MenuDto;

import androidx.core.content.FileProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.MenuActivity;
import jp.co.solsalix.opengate.ui.activity.SetupActivity;
import net.arnx.jsonic.JSON;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import stub.gateway.GatewayServer;

/**
 * Drives the app in Robolectric the way Android would: the device's part (a granted permission, an
 * ANDROID_ID), the main looper while the app's HTTP calls answer on other threads, and the start of
 * each activity that the app asks for.
 */
public final class AppDriver {

  public static final String DEVICE_ID = "9774d56d682e549c";

  private AppDriver() {
  }

  /** Starts the stand-in on a copy of its data whose tenant1 the edit has changed. */
  @SuppressWarnings("unchecked")
  public static GatewayServer startServerWith(Consumer<Map<String, Object>> tenant1Edit) throws IOException {
    Path dir = Files.createTempDirectory("gateway");
    Map<String, Map<String, Object>> data = JSON.decode(Files.readString(Paths.get("stubs/gateway-server/data.json")));
    tenant1Edit.accept((Map<String, Object>) data.get("tenants").get("tenant1"));
    Files.writeString(dir.resolve("data.json"), JSON.encode(data));
    return GatewayServer.start(0, dir);
  }

  public static void prepareDevice() {
    try {
      // each test is a new device with a new data dir, but FileProvider keeps the roots it found for the process
      Field roots = FileProvider.class.getDeclaredField("sCache");
      roots.setAccessible(true);
      ((Map<?, ?>) roots.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
        Settings.Secure.ANDROID_ID, DEVICE_ID);
  }

  /** Sets the device up on the server at url and logs in, through the app's screens; returns the Menu screen. */
  public static MenuActivity login(String url, String user, String password) {
    prepareDevice();
    Activity setup = start(SetupActivity.class);
    submitSetup(setup, url, "tenant1", user, password);
    Activity login = follow(setup);
    submitLogin(login, user, password);
    return (MenuActivity) follow(login);
  }

  /** Fills the Setup screen's fields and taps its button. */
  public static void submitSetup(Activity setup, String url, String tenant, String user, String password) {
    type(setup, R.id.Setup_tServerUrl, url);
    type(setup, R.id.Setup_tTenantCode, tenant);
    type(setup, R.id.Setup_tLoginName, user);
    type(setup, R.id.Setup_tLoginPassword, password);
    setup.findViewById(R.id.Setup_bUpdate).performClick();
  }

  /** Fills the Login screen's fields and taps its button. */
  public static void submitLogin(Activity login, String user, String password) {
    type(login, R.id.Login_tLoginName, user);
    type(login, R.id.Login_tLoginPassword, password);
    login.findViewById(R.id.Login_bLogin).performClick();
  }

  /** The button of the Menu screen's entry with this id. */
  public static Button entry(MenuActivity menu, int id) {
    ViewGroup rows = menu.findViewById(R.id.Menu_vMenu);
    for (int i = 0; i < rows.getChildCount(); i++) {
      Button button = rows.getChildAt(i).findViewById(R.id.Menu_bMenu);
      if (button != null && ((MenuDto) button.getTag()).idContents == id) {
        return button;
      }
    }
    throw new AssertionError("no menu " + id);
  }

  public static void type(Activity activity, int id, String text) {
    ((TextView) activity.findViewById(id)).setText(text);
  }

  /** Waits for an alert other than the progress dialog (which is an AlertDialog too); gives its message. */
  public static String alertMessage() {
    waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Waits until the activity starts another one; returns what it asked for. */
  public static Intent waitForStart(Activity from) {
    Intent[] next = new Intent[1];
    waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
    return next[0];
  }

  /** Waits until the activity starts another one, and starts it. */
  public static Activity follow(Activity from) {
    return start(waitForStart(from));
  }

  @SuppressWarnings("unchecked")
  public static <T extends Activity> T start(Intent intent) {
    try {
      Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
      return Robolectric.buildActivity(cls, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  public static <T extends Activity> T start(Class<T> cls) {
    return Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup().get();
  }
}
