package jp.co.solsalix.opengate;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web engine's part of a WebView, which Robolectric leaves out: an http(s) page that the app loads
 * or posts is fetched (cookies, User-Agent, form body), and the WebView's clients are called as the
 * engine calls them: onPageStarted, onProgressChanged(100), onPageFinished; onReceivedHttpAuthRequest
 * on a 401, whose proceed asks again with the credentials; onReceivedError when the server cannot be
 * reached; the DownloadListener for a response that is no text. exgateJSI calls in the page's script
 * run on a thread of their own, as the JavaScript bridge runs them. Declare with @Config(shadows = ...),
 * with {@link FileChooser} where a file is chosen.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {

  private static final Pattern JSI_CALL = Pattern.compile("exgateJSI\\.(\\w+)\\((?:\"([^\"]*)\")?\\)");

  @RealObject
  private WebView webView;
  private final List<String> posts = new ArrayList<>();
  private int stopInvocations;
  private String page;

  @Override
  @Implementation
  protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
    super.loadUrl(url, additionalHttpHeaders);
    navigate("GET", url, null);
  }

  @Implementation
  protected void postUrl(String url, byte[] postData) {
    posts.add(url + " " + new String(postData, UTF_8));
    navigate("POST", url, postData);
  }

  @Implementation
  protected void stopLoading() {
    stopInvocations++;
  }

  /** Each postUrl as "url body". */
  public List<String> getPosts() {
    return posts;
  }

  public int getStopInvocations() {
    return stopInvocations;
  }

  /** The text of the page last shown. */
  public String getPage() {
    return page;
  }

  /** window.open(url) in the page: the WebChromeClient is asked for the new window, which then loads url. */
  public WebView openWindow(String url) {
    WebView.WebViewTransport transport = webView.new WebViewTransport();
    Handler target = new Handler(Looper.getMainLooper(), m -> {
      transport.getWebView().loadUrl(url);
      return true;
    });
    getWebChromeClient().onCreateWindow(webView, false, true, Message.obtain(target, 0, transport));
    return transport.getWebView();
  }

  /** Runs the exgateJSI calls in script (no or one string argument) as the JavaScript bridge does. */
  public void runScript(String script) {
    Matcher call = JSI_CALL.matcher(script);
    while (call.find()) {
      Object jsi = getJavascriptInterface("exgateJSI");
      String name = call.group(1);
      String arg = call.group(2);
      Thread bridge = new Thread(() -> {
        try {
          if (arg == null) {
            jsi.getClass().getMethod(name).invoke(jsi);
          } else {
            jsi.getClass().getMethod(name, String.class).invoke(jsi, arg);
          }
        } catch (ReflectiveOperationException e) {
          throw new AssertionError(e);
        }
      });
      bridge.start();
      try {
        bridge.join();
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  private void navigate(String method, String url, byte[] body) {
    if (url.startsWith("http:") || url.startsWith("https:")) {
      new Handler(Looper.getMainLooper()).post(() -> fetch(method, url, body, null));
    }
  }

  private void fetch(String method, String url, byte[] body, String credentials) {
    String userAgent = webView.getSettings().getUserAgentString();
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      connection.setRequestProperty("User-Agent", userAgent);
      String cookie = CookieManager.getInstance().getCookie(url);
      if (cookie != null) {
        connection.setRequestProperty("Cookie", cookie);
      }
      if (credentials != null) {
        connection.setRequestProperty("Authorization",
            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(UTF_8)));
      }
      if (body != null) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body);
      }
      int status = connection.getResponseCode();
      String type = String.valueOf(connection.getContentType());
      if (!type.startsWith("text/")) {
        getDownloadListener().onDownloadStart(url, userAgent, connection.getHeaderField("Content-Disposition"),
            type, connection.getContentLengthLong());
        return;
      }
      String challenge = connection.getHeaderField("WWW-Authenticate");
      if (status == 401 && challenge != null) {
        getWebViewClient().onReceivedHttpAuthRequest(webView, new HttpAuthHandler() {
          @Override
          public void proceed(String username, String password) {
            fetch(method, url, body, username + ":" + password);
          }

          @Override
          public void cancel() {
          }
        }, connection.getURL().getHost(), challenge.replaceAll(".*realm=\"([^\"]*)\".*", "$1"));
        return;
      }
      String shown = connection.getURL().toString();
      try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
        page = new String(in.readAllBytes(), UTF_8);
      }
      pushEntryToHistory(shown);
      getWebViewClient().onPageStarted(webView, shown, null);
      if (getWebChromeClient() != null) {
        getWebChromeClient().onProgressChanged(webView, 100);
      }
      getWebViewClient().onPageFinished(webView, shown);
      runScript(page);
    } catch (IOException e) {
      getWebViewClient().onReceivedError(webView, WebViewClient.ERROR_CONNECT, e.toString(), url);
    }
  }

  /** The engine's reading of a file chooser's result (the chosen Uri), which Robolectric lacks. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class FileChooser {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      return resultCode != Activity.RESULT_OK || data == null || data.getData() == null ? null : new Uri[] {data.getData()};
    }
  }
}
