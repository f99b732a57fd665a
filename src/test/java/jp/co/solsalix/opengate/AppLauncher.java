package jp.co.solsalix.opengate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.co.solsalix.opengate.ui.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host, Robolectric, the way a phone opens it: MainActivity with
 * READ_PHONE_STATE granted and the exgate:// link given in -Dexgate.link, if any. It follows each
 * screen the app opens until none opens for five seconds, then prints the screen it reached and
 * that screen's texts. Not part of the test suite: run it with
 * {@code mvn test -Dtest=AppLauncher -Dexgate.link=...} (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

  @Test
  public void launch() throws InterruptedException {
    AppDriver.prepareDevice();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    String link = System.getProperty("exgate.link");
    if (link != null && !link.isEmpty()) {
      intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
    }
    Activity screen = AppDriver.start(intent);
    Intent next;
    while ((next = nextStarted(screen)) != null) {
      screen = AppDriver.start(next);
    }

    System.out.println("Screen: " + screen.getClass().getSimpleName());
    printTexts(screen.getWindow().getDecorView());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("Dialog: " + shadowOf(dialog).getMessage());
    }
    if (ShadowToast.getTextOfLatestToast() != null) {
      System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    }
  }

  private static Intent nextStarted(Activity screen) throws InterruptedException {
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next = shadowOf(screen).getNextStartedActivity();
      if (next != null && next.getComponent() != null) {
        return next;
      }
      Thread.sleep(50);
    }
    return null;
  }

  private static void printTexts(View view) {
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      String text = ((TextView) view).getText().toString();
      String hint = ((TextView) view).getHint() == null ? "" : ((TextView) view).getHint().toString();
      if (!text.isEmpty() || !hint.isEmpty()) {
        System.out.println("  " + (text.isEmpty() ? "[" + hint + "]" : text));
      }
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
