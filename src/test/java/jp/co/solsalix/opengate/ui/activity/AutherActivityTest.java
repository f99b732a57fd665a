/*
 * Checks the About screen, AutherActivity: the version and device labels it fills, and its
 * send-logs button. That button zips the files of the logs directory and hands the zip to a share
 * intent, or shows a toast when there is nothing to send.
 */
package jp.co.solsalix.opengate.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.kccs.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 13: About and send logs. */
@RunWith(RobolectricTestRunner.class)
public class AutherActivityTest {

  @Test
  public void showsVersionAndModelAndSendsTheZippedLogs() throws Exception {
    AppDriver.prepareDevice();
    AutherActivity about = AppDriver.start(AutherActivity.class);
    // The version label shows a fixed version string; the model label is Build.MODEL followed by
    // the Android release in brackets.
    assertEquals("3.17.5.0a", ((TextView) about.findViewById(R.id.Auther_lVer)).getText().toString());
    assertEquals(Build.MODEL + "(" + Build.VERSION.RELEASE + ")",
        ((TextView) about.findViewById(R.id.Auther_lModel)).getText().toString());

    about.findViewById(R.id.Auther_bSendLogs).performClick();
    // The click starts ACTION_SEND_MULTIPLE, whose first stream is the zip at temp/logs.zip in the
    // files directory, served through the app's content provider.
    Intent send = shadowOf(about).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals("content://jp.co.solsalix.opengate.kccs.provider/temp/logs.zip", uris.get(0).toString());
    List<String> names = new ArrayList<>();
    try (ZipFile zip = new ZipFile(new File(about.getFilesDir(), "temp/logs.zip"))) {
      zip.stream().map(ZipEntry::getName).forEach(names::add);
    }
    // The zip's entry names must equal the logs directory's file names, in the order File.list
    // gives them.
    String[] logs = new File(about.getFilesDir(), "logs").list();
    assertEquals(Arrays.asList(logs), names);
  }

  @Test
  public void tellsWhenThereAreNoLogs() {
    AppDriver.prepareDevice();
    AutherActivity about = AppDriver.start(AutherActivity.class);
    File logs = new File(about.getFilesDir(), "logs");
    // listFiles is non-null here only if the screen's start left a logs directory; emptying it
    // sets up the first case.
    for (File log : logs.listFiles()) {
      log.delete();
    }
    about.findViewById(R.id.Auther_bSendLogs).performClick();
    assertEquals(about.getString(R.string.msgLogsNotExists), ShadowToast.getTextOfLatestToast());
    // Removing the directory itself gives a different toast, and neither case starts an activity.
    logs.delete();
    about.findViewById(R.id.Auther_bSendLogs).performClick();
    assertEquals(about.getString(R.string.msgLogsDirNotExist), ShadowToast.getTextOfLatestToast());
    assertEquals(null, shadowOf(about).getNextStartedActivity());
  }
}
