/*
 * About screen. It shows the app version, the embedded WebView version when the application
 * overrides WebView, and a device model string. It has a back button to the login screen and a
 * button that mails the app's log files. sendLogs zips files/logs into files/temp/logs.zip, shares
 * the archive through a FileProvider URI, and hands it to a mail app with a send-multiple intent.
 * The temp directory is deleted again in onDestroy.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.kccs.BuildConfig;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.util.UIUtils;

import org.zeroturnaround.zip.ZipUtil;

public class AutherActivity extends AbstractBaseActivity implements View.OnClickListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.auther);

    TextView versionText = findViewById(R.id.Auther_lVer);
    versionText.setText(getVersionName());

    OpenGateApplication application = (OpenGateApplication) getApplicationContext();
    String webViewVersion = UIUtils.getWebViewVersion();
    // The suffix is added only when both conditions hold. For example, version text V becomes V, a
    // line break, and "(120.0 embedded)".
    if (application.isWebViewOverrided() && webViewVersion != null) {
      versionText.setText(versionText.getText() + "\n(" + webViewVersion + " embedded)");
    }

    TextView modelText = findViewById(R.id.Auther_lModel);
    modelText.setText(api.getModelString());

    for (Button button : new Button[] {
        findViewById(R.id.Auther_bBack),
        findViewById(R.id.Auther_bSendLogs) }) {
      button.setOnClickListener(this);
      UIUtils.setAllCapsOffToButton(button);
    }
  }

  private CharSequence getVersionName() {
    return UIUtils.getVersionNo(this);
  }

  @Override
  public void onClick(View v) {
    // Any click other than send-logs, which here can only be the back button, returns to the login
    // screen.
    if (R.id.Auther_bSendLogs != v.getId()) {
      super.doPaging(LoginActivity.class);
    } else {
      sendLogs();
    }
  }

  private void sendLogs() {
    File d = new File(getFilesDir(), "logs");
    if (!d.exists() || !d.isDirectory()) {
      showToast(R.string.msgLogsDirNotExist);
      return;
    }

    // Checked separately from the directory test, so an empty directory gets its own message
    // instead of producing an empty zip.
    if (d.listFiles().length == 0) {
      showToast(R.string.msgLogsNotExists);
      return;
    }
    File zipFile = new File(getFilesDir(), TEMP_DIR_NAME + "/logs.zip");
    // Before packing, any archive left from an earlier send is removed and the temp directory is
    // created if needed.
    if (zipFile.exists()) {
      zipFile.delete();
    }
    if (!zipFile.getParentFile().exists()) {
      zipFile.getParentFile().mkdirs();
    }

    ZipUtil.pack(d, zipFile);
    // The authority must match a provider declared as the application id plus ".provider". The
    // content URI lets the mail app read a file in private storage.
    Uri uri = FileProvider.getUriForFile(this, BuildConfig.APPLICATION_ID + ".provider", zipFile);

    String title = getString(R.string.msgMailSubjectLogs, getString(com.norsatix.log.R.string.app_name));
    String body = getString(R.string.msgMailBodyLogs, getString(com.norsatix.log.R.string.app_name));
    ArrayList<String> bodies = new ArrayList<String>();
    bodies.add(body);
    ArrayList<Uri> uris = new ArrayList<Uri>();
    uris.add(uri);
    sendMailIntent(title, bodies, uris);
  }

  private void sendMailIntent(String title, ArrayList<String> body, ArrayList<Uri> fileUris) {
    Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
    intent.setType("message/rfc822");
    intent.putExtra(Intent.EXTRA_SUBJECT, title);
    // With ACTION_SEND_MULTIPLE, EXTRA_TEXT is given as a list, matching the list of attached
    // URIs.
    intent.putExtra(Intent.EXTRA_TEXT, body);
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
    startActivity(intent);
  }

  @Override
  protected void onDestroy() {
    deleteTempDir();
    super.onDestroy();
  }
}
