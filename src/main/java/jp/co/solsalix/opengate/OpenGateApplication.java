/*
 * Sets up process-wide state when the app starts and then serves as a shared holder for objects
 * and activities. onCreate first turns off HTTP keep-alive and creates the cookie sync manager. On
 * API 19 only, it tries to swap the system WebView provider, and only then stores the static
 * context and passes it to Log and LocalProxy. The swap looks for the provider class first in the
 * app's own code, then in a separately installed package whose signature must match this app. If
 * found, the class is installed into WebViewFactory by reflection and the Chromium resource ids
 * are rewritten from this app's R; any reflection failure there is rethrown as a RuntimeException
 * out of onCreate.
 */
package jp.co.solsalix.opengate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.AndroidRuntimeException;
import android.webkit.CookieSyncManager;

import com.norsatix.exgate.lib.proxy.LocalProxy;
import com.norsatix.log.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jp.co.solsalix.opengate.kccs.R;

/**
 * アプリケーションとアクティビティ関連クラス集を結びつける準備的アプリケーション
 */
public class OpenGateApplication extends Application {

	private static final String WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME = "com.norsatix.com.android.webview.chromium.WebViewChromiumFactoryProvider";


	/**
	 * Set as a side effect of getWebViewChromiumFactoryProviderClass, so it stays false unless the
	 * API 19 path ran and found a provider class.
	 */
	private boolean isWebViewOverrided = false;

    /**
     * Static and keyed by class, so it holds at most one activity per class; setCurrentActivity
     * replaces the earlier one.
     */
    private static Map<Class<?>, Activity> currentActivities = new HashMap<Class<?>, Activity>();

    // インテントに乗せられないデータを一時的に保持するハンガー
    private Map<String, Object> hanger = new HashMap<String, Object>();

	/**
	 * Assigned in onCreate; null until then.
	 */
	private static Context context;


	@Override
	public void onCreate() {
		// Runs first, so the keep-alive property is already false when the later startup steps
		// run.
		setKeepAliveDisable();

		// WebView使用時のCookie同期
		CookieSyncManager.createInstance(this);

		// Only exactly API 19 takes this path; every other level keeps the system WebView.
		if(isKitKat()) {
			Log.i("EXGATE_LIB", "OS is KitKat. Change WebViewFactoryProvider if linked.");

			changeWebViewFactoryProvider();
		} else {
			Log.i("EXGATE_LIB", "OS is not KitKat. Skip changing WebViewFactoryProvider.");
		}

		Log.d("EXGATE_LIB", "Application/onCreate");
		context = this;
		Log.setContext(this);
		LocalProxy.setContext(this);
		super.onCreate();
	}

	private boolean isKitKat() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT;
	}

	private void changeWebViewFactoryProvider() {
		Class<?> webViewChromiumFactoryProviderClass = getWebViewChromiumFactoryProviderClass();

		if(webViewChromiumFactoryProviderClass == null) {
			// Webview リンクなし
			return;
		}

		try {
			Class<?> webViewFactoryClazz = Class.forName("android.webkit.WebViewFactory");
			// sProviderInstance is static, so the Class object passed as the target is ignored and
			// the new provider instance is written into the static field for the whole process.
			Field f = webViewFactoryClazz.getDeclaredField("sProviderInstance");
			f.setAccessible(true);
			f.set(webViewFactoryClazz, webViewChromiumFactoryProviderClass.newInstance());

			// Runs only after the provider was set, so the loaded Chromium code reads the resource
			// ids that this app's build assigned.
			rewriteResourceId();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Copies each static field of every inner class of the Chromium content and ui R classes from
	 * the field of the same name in the matching inner class of this app's R. For example,
	 * org.chromium.ui.R$string.x gets the value of R$string.x. Any missing class or field is
	 * rethrown as a RuntimeException.
	 */
	private void rewriteResourceId() {
		try {
			Class<?>[] targets = new Class<?>[] {
					Class.forName("org.chromium.content.R"),
					Class.forName("org.chromium.ui.R")
			};

			for(int i = 0; i < targets.length; i++) {

				Class<?>[] innerClasses = targets[i].getDeclaredClasses();
				for(Class<?> innerCls : innerClasses) {
					Field[] fields = innerCls.getDeclaredFields();

					for(Field f : fields) {


						// Built from the inner class's simple name, such as "string" for R$string.
						Class<?> rClass =Class.forName(R.class.getCanonicalName() + "$" + innerCls.getSimpleName());
						Log.d("EXGATE_LIB", "Rewrite chromium resource. Target class: " + innerCls.getCanonicalName() + ", Target field: " + f.getName() + ", From: " + rClass.getCanonicalName());

						Field rField = rClass.getDeclaredField(f.getName());
						f.setAccessible(true);
						// Both fields are static, hence the null targets.
						f.set(null, rField.get(null));
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Class<?> getWebViewChromiumFactoryProviderClass() {

		// The app's own code is tried first; the installed package is consulted only when that
		// class is absent.
		Class<?> webViewChromiumFactoryProviderClass = getWebViewChromiumFactoryProviderClassFromLocal();

		if(webViewChromiumFactoryProviderClass == null) {
			webViewChromiumFactoryProviderClass = getWebViewChromiumFactoryProviderClassFromApp();
		}

		if(webViewChromiumFactoryProviderClass == null) {
			Log.i("EXGATE_LIB", "Use system WebView");
			isWebViewOverrided = false;
		} else {
			isWebViewOverrided = true;
		}

		return webViewChromiumFactoryProviderClass;
	}

	/**
	 * アプリ内に含まれるライブラリから、ロードするべきClassを取得
	 */
	private Class<?> getWebViewChromiumFactoryProviderClassFromLocal() {
		try {
			Class<?> clazz = Class.forName(WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME);
			Log.i("EXGATE_LIB", "Class: " + WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME + " exists. Use it.");
			return clazz;
		} catch (ClassNotFoundException ex) {
			Log.i("EXGATE_LIB", "Class: " + WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME + " does not exist.");
		}
		return null;
	}

	/**
	 * 端末にインストールされているMyWebViewアプリから、ロードするべきClassを取得
	 */
	private Class<?> getWebViewChromiumFactoryProviderClassFromApp() {
		try {
			// Throws NameNotFoundException when the package is not installed, which leads to the
			// null return below.
			PackageInfo myWebviewPackageInfo = getPackageManager().getPackageInfo("com.norsatix.mywebview", 0);

			// Code from the other package is used only when it is signed with the same certificate
			// as this app.
			if (getPackageManager().checkSignatures(getPackageName(), "com.norsatix.mywebview") != PackageManager.SIGNATURE_MATCH) {
				Log.i("EXGATE_LIB", "MyWebView package signature does not match. Skip it.");
				return null;
			}

			Log.i("EXGATE_LIB", "MyWebView package exists. Use it.");

			Log.i("EXGATE_LIB", "Loading MyWebView: com.norsatix.mywebview version "
					+ myWebviewPackageInfo.versionName + " (code " + myWebviewPackageInfo.versionCode +")"
			);

			// CONTEXT_INCLUDE_CODE lets this context's class loader load that package's classes,
			// and CONTEXT_IGNORE_SECURITY allows that without the platform's security check.
			Context remoteAppContext = createPackageContext("com.norsatix.mywebview", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
			ClassLoader mywebviewClassloader = remoteAppContext.getClassLoader();

			try {
				// Loads and initializes the class through that package's loader. If the package
				// lacks the class, the error is rethrown rather than falling back to the system
				// WebView.
				return Class.forName(WEBVIEW_CHROMIUM_FACTORY_PROVIDER_CLASS_NAME, true, mywebviewClassloader);

			} catch (ClassNotFoundException e) {
				throw new AndroidRuntimeException(e);
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.i("EXGATE_LIB", "MyWebView package does not exist.");
		}
		return null;
	}

	private void setKeepAliveDisable() {
		Log.d("EXGATE_LIB", "System default HTTP keep alive setting is: " + System.getProperty("http.keepAlive"));
		// http.keepAlive is the standard java.net property for reusing HTTP connections; false
		// makes each connection close after use.
		System.setProperty("http.keepAlive", "false");
	}


	@Override
	public void onTerminate() {
		Log.d("EXGATE_LIB", "Application/onTerminate");
		super.onTerminate();
	}

	/**
	 * Returns null for an unknown key; with clear true the entry is removed after reading, so a
	 * second read gets null.
	 */
	public Object getObject(String key, boolean clear) {
		Object object = this.hanger.get(key);
		if (clear) {
			this.hanger.remove(key);
		}
		return object;
	}

	public Object getObject(String key) {
		return this.getObject(key, false);
	}

	public void setObject(String key, Object object) {
		this.hanger.put(key, object);
	}

	public boolean isWebViewOverrided() {
		return isWebViewOverrided;
	}

	/**
	 * @return OpenGateApplication のContext
	 */
	public static Context getContext() {
		return context;
	}

    /**
     * Returns null until setCurrentActivity has been called for that class.
     */
    public static Activity getCurrentActivity(Class<?> clazz) {
        return currentActivities.get(clazz);
    }

    public static void setCurrentActivity(Class<?> clazz, Activity activity) {
        currentActivities.put(clazz, activity);
    }

}
