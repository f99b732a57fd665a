package jp.co.solsalix.opengate.intent;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a setup link becomes the Setup screen's fields. */
@RunWith(RobolectricTestRunner.class)
public class ViewIntentTest {

  /**
   * Wraps uri in an ACTION_VIEW intent, the form in which a tapped link reaches the app.
   */
  private ViewIntent link(String uri) {
    return new ViewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
  }

  @Test
  public void serverUrlTakesSchemeFromUseSslAndKeepsPortAndPath() {
    // useSSL of 1 or true gives https, while 0 or no useSSL gives http; host, port and path carry
    // over unchanged.
    assertEquals("https://gw.example.com/og", link("exgate://gw.example.com/og?useSSL=1").createServerUrl());
    assertEquals("https://gw.example.com:8443/og", link("exgate://gw.example.com:8443/og?useSSL=true").createServerUrl());
    assertEquals("http://gw.example.com/og", link("exgate://gw.example.com/og?useSSL=0").createServerUrl());
    assertEquals("http://gw.example.com/og", link("exgate://gw.example.com/og").createServerUrl());
  }

  @Test
  public void actionDefaultsToSetupAndIgnoresCase() {
    // No action parameter means SETUP, and Activate matches ACTIVATE despite its case.
    assertEquals(Action.SETUP, link("exgate://gw.example.com/og").getAction());
    assertEquals(Action.ACTIVATE, link("exgate://gw.example.com/og?action=Activate").getAction());
  }
}
