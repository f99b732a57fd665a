/*
 * Tests the launch screen. It first asks for READ_PHONE_STATE, asks again after a refusal while
 * Android still shows a rationale, and finishes once the user refuses for good. With the
 * permission granted it routes a plain launch or an activation link to login, and a link carrying
 * setup parameters to setup with the link passed on.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: launch and route. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Launches with no data when link is null, otherwise as an ACTION_VIEW of the link; returns the
   * intent of the screen the launch started.
   */
  private Intent launch(String link) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    if (link != null) {
      intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link));
    }
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    return shadowOf(activity).getNextStartedActivity();
  }

  private void grant() {
    // Granted before launching, so the activity routes at once instead of asking.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
  }

  @Test
  public void asksForPhoneStateFirst() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    assertFalse(activity.isFinishing());
  }

  /** Android's answer to the app's last permission request: the user refused. */
  private static void refuse(MainActivity activity) {
    // Robolectric starts the permission request as an activity, so the refusal is fed back as that
    // intent's result with PERMISSION_DENIED.
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {Manifest.permission.READ_PHONE_STATE})
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_DENIED}));
  }

  @Test
  public void asksAgainAfterARefusalAndClosesOnceRefusedForGood() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // While a rationale should be shown, a refusal only leads to asking again.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
    refuse(activity);
    assertFalse(activity.isFinishing());
    // A rationale of false after a refusal means refused for good, and the activity finishes.
    shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
    refuse(activity);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void routesToLoginOrSetup() {
    grant();
    assertEquals(LoginActivity.class.getName(), launch(null).getComponent().getClassName());
    assertEquals(LoginActivity.class.getName(),
        launch("exgate://example.com/og?action=activate").getComponent().getClassName());

    // A link with tenant, login and SSL fields goes to setup with the same Uri.
    String link = "exgate://example.com:8080/og?tenantCode=t1&loginName=u&loginPassword=p&useSSL=0";
    Intent setup = launch(link);
    assertEquals(SetupActivity.class.getName(), setup.getComponent().getClassName());
    assertEquals(Uri.parse(link), setup.getData());
  }
}
