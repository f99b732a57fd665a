/*
 * Follows files that a page in WebViewActivity downloads, with HostWebView fetching pages from the
 * GatewayServer and handing any response that is not text to the app's DownloadListener. A PDF is
 * saved under temp and opened in PDFActivity, ICA and .xdw files go to outside viewers, and other
 * types are refused with a toast. The file chooser test calls the WebChromeClient directly with
 * Params and feeds the chooser's result back, with HostWebView.FileChooser turning it into the
 * chosen Uri.
 */
package jp.co.solsalix.opengate.ui.activity;

import static jp.co.solsalix.opengate.AppDriver.waitFor;
import static jp.co.solsalix.opengate.ui.activity.WebViewActivityTest.host;
import static jp.co.solsalix.opengate.ui.activity.WebViewActivityTest.open;
import static jp.co.solsalix.opengate.ui.activity.WebViewActivityTest.waitForPage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.solsalix.opengate.AppDriver;
import jp.co.solsalix.opengate.GatewayRule;
import jp.co.solsalix.opengate.HostWebView;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.util.DocuWorksIntent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stub.gateway.GatewayServer;

/** Job 9: download and open files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostWebView.class, HostWebView.FileChooser.class})
public class DownloadTest {

  @Rule
  public final GatewayRule gateway = new GatewayRule();

  @Test
  public void fetchesThePdfWithProgressAndOpensItInTheViewer() throws Exception {
    // open with 7 gives a WebViewActivity whose page is itself the PDF, and follow returns the
    // activity it starts next.
    WebViewActivity web = open(AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass"), 7);
    Activity viewer = AppDriver.follow(web);

    assertTrue(viewer instanceof PDFActivity);
    File file = new File(viewer.getIntent().getData().getPath());
    assertEquals(new File(web.getFilesDir(), "temp/downloadFile.pdf"), file);
    // The saved file matches stubs/gateway-server/files/outline.pdf byte for byte.
    assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gateway-server/files/outline.pdf")), Files.readAllBytes(file.toPath()));
    ProgressDialog progress = null;
    // Keeps the last ProgressDialog that was shown, skipping dialogs of other kinds.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      progress = dialog instanceof ProgressDialog ? (ProgressDialog) dialog : progress;
    }
    assertEquals(web.getString(R.string.msgFileDownloaderTitle), shadowOf(progress).getTitle().toString());
    // The download reached 100 and its dialog was closed afterwards.
    assertEquals(100, progress.getProgress());
    assertFalse(progress.isShowing());
    assertTrue(web.isFinishing()); // the menu entry itself was the file
  }

  @Test
  public void opensEachKnownTypeItsWayAndRefusesOthers() throws Exception {
    WebViewActivity web = open(AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass"), 6);
    WebView webView = web.findViewById(R.id.Web_vWeb);
    // Waits for the entry's own page, marked by newPassword, before loading files into the same
    // WebView.
    waitForPage(host(webView), "newPassword");

    // HostWebView posts the fetch to the main looper, so the test waits for the started intent
    // instead of reading it at once.
    webView.loadUrl(gateway.server.getUrl() + "/files/desktop.ica");
    Intent ica = AppDriver.waitForStart(web);
    assertEquals(Intent.ACTION_VIEW, ica.getAction());
    assertEquals("application/x-ica", ica.getType());
    assertEquals(new File(web.getFilesDir(), "temp/downloadFile.ica").getPath(), ica.getData().getPath());

    webView.loadUrl(gateway.server.getUrl() + "/files/manual.xdw");
    // With no viewer that resolves DocuWorksIntent, the app shows a toast instead of starting one.
    waitFor(() -> web.getString(R.string.msgDocuWorksViewerNotInstalled).equals(ShadowToast.getTextOfLatestToast()));
    ComponentName viewer = new DocuWorksIntent(null).getComponent();
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registers DocuWorksIntent's component with a VIEW/DEFAULT filter, so the package manager
    // resolves it as installed.
    shadowOf(web.getPackageManager()).addActivityIfNotPresent(viewer);
    shadowOf(web.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    webView.loadUrl(gateway.server.getUrl() + "/files/manual.xdw");
    Intent docuWorks = AppDriver.waitForStart(web);
    assertEquals(viewer, docuWorks.getComponent());
    // Unlike the ICA case, this viewer gets a content Uri from the app's provider, not a file
    // path.
    assertEquals(Uri.parse("content://jp.co.solsalix.opengate.kccs.provider/temp/downloadFile.xdw"), docuWorks.getData());

    webView.loadUrl(gateway.server.getUrl() + "/files/archive.zip");
    // A zip gets only the refusal toast and starts no activity.
    waitFor(() -> web.getString(R.string.msgDownloadNotAllowed).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(null, shadowOf(web).getNextStartedActivity());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void fileChooserOpensOnlyWhenTheTenantAllowsUploads() throws Exception {
    WebViewActivity web = open(AppDriver.login(gateway.server.getUrl(), "taro", "taro-pass"), 6);
    WebView webView = web.findViewById(R.id.Web_vWeb);
    List<Uri> chosen = new ArrayList<>();
    ValueCallback<Uri[]> callback = uris -> chosen.addAll(List.of(uris));
    // Returning true tells the engine the app will call the callback; the chooser that starts
    // wraps the GET_CONTENT intent Params builds.
    assertTrue(host(webView).getWebChromeClient().onShowFileChooser(webView, callback, new Params()));
    Intent chooser = shadowOf(web).getNextStartedActivity();
    assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    Uri file = Uri.parse("content://media/external/file/1");
    // A RESULT_OK result goes through FileChooser.parseResult and reaches the callback as the one
    // chosen Uri.
    shadowOf(web).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
    assertEquals(List.of(file), chosen);
    // a result with no chooser waiting for it (the screen was made anew) is dropped
    shadowOf(web).receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertEquals(List.of(file), chosen);

    // A second server whose tenant options set uploadFlag to false; finally stops it, since
    // GatewayRule stops only its own server.
    GatewayServer noUpload = AppDriver.startServerWith(
        tenant -> ((Map<String, Object>) tenant.get("options")).put("uploadFlag", false));
    try {
      WebViewActivity refused = open(AppDriver.login(noUpload.getUrl(), "taro", "taro-pass"), 6);
      WebView refusedView = refused.findViewById(R.id.Web_vWeb);
      // With uploads refused, onShowFileChooser returns false, shows a toast and starts no
      // chooser.
      assertFalse(host(refusedView).getWebChromeClient().onShowFileChooser(refusedView, callback, new Params()));
      assertEquals(refused.getString(R.string.msgFileUploadNotAllowed), ShadowToast.getTextOfLatestToast());
      assertEquals(null, shadowOf(refused).getNextStartedActivity());
    } finally {
      noUpload.stop();
    }
  }

  /** What the engine hands over when the page's file input is tapped. */
  private static class Params extends WebChromeClient.FileChooserParams {
    @Override
    public int getMode() {
      return MODE_OPEN;
    }

    @Override
    public String[] getAcceptTypes() {
      return new String[] {"*/*"};
    }

    @Override
    public boolean isCaptureEnabled() {
      return false;
    }

    @Override
    public CharSequence getTitle() {
      return null;
    }

    @Override
    public String getFilenameHint() {
      return null;
    }

    /**
     * The test expects the chooser's EXTRA_INTENT to carry this GET_CONTENT action.
     */
    @Override
    public Intent createIntent() {
      return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
    }
  }
}
