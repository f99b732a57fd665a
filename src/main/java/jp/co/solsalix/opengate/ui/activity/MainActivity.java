/*
 * Launcher entry point that requires the phone-state permission and then routes to the next
 * screen. Every onStart either moves on or requests the permission. The permission result then
 * either moves on, asks again when the system says a rationale applies, or finishes. Routing reads
 * the launching intent through ViewIntent: no data or an ACTIVATE action opens login, anything
 * else opens setup with the same data URI, and this activity finishes in both cases.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import jp.co.solsalix.opengate.intent.Action;
import jp.co.solsalix.opengate.intent.ViewIntent;
import jp.co.solsalix.opengate.kccs.R;

public class MainActivity extends AppCompatActivity {
  /**
   * Request code checked in onRequestPermissionsResult.
   */
  private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (isReadPhoneStatePermissionGranted()) {
      showNext();
    } else {
      requestReadPhoneStatePermission();
    }
  }

  private boolean isReadPhoneStatePermissionGranted() {
    return isPermissionGranted(Manifest.permission.READ_PHONE_STATE);
  }

  private boolean isPermissionGranted(String permission) {
    return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void requestReadPhoneStatePermission() {
    requestPermission(Manifest.permission.READ_PHONE_STATE);

  }

  private void requestPermission(String permission) {
    ActivityCompat.requestPermissions(this,
        new String[] { permission },
        PERMISSIONS_REQUEST_READ_PHONE_STATE);
  }

  private void showNext() {
    ViewIntent vi = new ViewIntent(getIntent());
    if (!vi.hasData() || vi.getAction() == Action.ACTIVATE) {
      showLogin();
    } else {
      showSetup();
    }
  }

  private void showLogin() {
    startActivity(new Intent(this, LoginActivity.class));
    finish();
  }

  private void showSetup() {
    Intent i = new Intent(this, SetupActivity.class);
    // The original data URI is passed on unchanged, including any encrypted "p" parameter.
    i.setData(getIntent().getData());
    
    startActivity(i);
    finish();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[],
      int[] grantResults) {
    // Empty results, as when the request is interrupted, count as a denial.
    boolean granted = grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

    if (requestCode == PERMISSIONS_REQUEST_READ_PHONE_STATE && granted) {
      showNext();
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
      requestReadPhoneStatePermission();
    } else {
      finish();
    }
  }
}
