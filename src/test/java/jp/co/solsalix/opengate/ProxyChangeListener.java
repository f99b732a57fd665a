package jp.co.solsalix.opengate;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ProxyInfo;
import android.util.ArrayMap;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * The WebView engine's part that Robolectric leaves out: a WebView registers a proxy receiver on the
 * application's context and takes its proxy from the PROXY_CHANGE intents that reach it. Robolectric
 * keeps registered receivers to itself, so {@link #register()} puts one where the app looks for it.
 */
public final class ProxyChangeListener {

  /** The proxy the engine was last given, as "host:port". */
  public static String proxy;

  private ProxyChangeListener() {
  }

  public static final class ProxyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      ProxyInfo info = intent.getParcelableExtra("proxy", ProxyInfo.class);
      proxy = info.getHost() + ":" + info.getPort();
    }
  }

  /** Registers the receiver on the application, as the engine does when a WebView starts. */
  @SuppressWarnings("unchecked")
  public static void register() {
    proxy = null;
    try {
      Application app = RuntimeEnvironment.getApplication();
      Field loadedApk = Application.class.getDeclaredField("mLoadedApk");
      loadedApk.setAccessible(true);
      Field receivers = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
      receivers.setAccessible(true);
      ArrayMap<BroadcastReceiver, Object> registered = new ArrayMap<>();
      registered.put(new ProxyReceiver(), null);
      ((ArrayMap<Context, Object>) receivers.get(loadedApk.get(app))).put(app, registered);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
