package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: launch and route. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  private Intent launch(String link) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    if (link != null) {
      intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    return shadowOf(activity).getNextStartedActivity();
  }

  private void grant() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
  }

  @Test
  public void asksForPhoneStateFirst() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertFalse(activity.isFinishing());
  }

  @Test
  public void routesToLoginOrSetup() {
    grant();
    assertEquals(LoginActivity.class.getName(), launch(null).getComponent().getClassName());
    assertEquals(LoginActivity.class.getName(),
        launch("exgate://example.com/og?action=activate").getComponent().getClassName());

    String link = "exgate://example.com:8080/og?tenantCode=t1&loginName=u&loginPassword=p&useSSL=0";
    Intent setup = launch(link);
    assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
    assertEquals(Uri.parse(link), setup.getData());
  }
}
