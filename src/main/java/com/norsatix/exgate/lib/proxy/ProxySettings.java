/*
 * Points the app's HTTP traffic and WebView at a proxy host and port, or clears that setting. It
 * writes the JVM proxy system properties, then takes a WebView route picked by SDK level. Below
 * HONEYCOMB_MR2 it writes mProxyHost into the request queue of android.webkit.Network, and below
 * KITKAT it sends a static message to WebViewCore. From KITKAT on it finds a registered
 * ProxyChangeListener receiver in the application's LoadedApk and calls its onReceive with a
 * PROXY_CHANGE intent. All routes use reflection into platform internals; setProxy and resetProxy
 * log and swallow the resulting exceptions. The static set, host and port fields record the last
 * successful setProxy, and a successful resetProxy clears them.
 */
package com.norsatix.exgate.lib.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Parcelable;
import android.util.ArrayMap;

import com.norsatix.log.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import org.apache.http.HttpHost;

public class ProxySettings {
	private static final String TAG = "GAEProxy.ProxySettings";

	/**
	 * True only after the latest setProxy call succeeded. A failing call sets it false but leaves
	 * host and port at their earlier values.
	 */
	public static boolean set = false;
	public static String host = null;
	public static Integer port = null;

	/**
	 * Message code passed to WebViewCore.sendStaticMessage in setICSProxy.
	 */
	static final int PROXY_CHANGED = 0xc1;

	/**
	 * Reads a field declared on the object's own class (not an inherited one), bypassing access
	 * checks.
	 */
	private static Object getDeclaredField(Object obj, String name)
			throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(obj);
	}

	/**
	 * Class.forName throws rather than returning null when the class is absent, so a missing class
	 * reaches the caller as an exception.
	 */
	public static Object getRequestQueue(Context ctx) throws Exception {
		Object ret = null;
		Class networkClass = Class.forName("android.webkit.Network");
		if (networkClass != null) {
			Object networkObj = invokeMethod(networkClass, "getInstance",
					new Object[] { ctx }, Context.class);
			if (networkObj != null) {
				ret = getDeclaredField(networkObj, "mRequestQueue");
			}
		}
		return ret;
	}

	/**
	 * object may be a Class; its methods are then looked up on it and invoked with the Class as
	 * receiver, which Method.invoke ignores for static methods such as getInstance.
	 */
	private static Object invokeMethod(Object object, String methodName,
			Object[] args, Class<?>... parametersType) throws Exception {
		Class<?> c = object instanceof Class<?> ? (Class<?>) object : object
				.getClass();
		if (parametersType != null) {
			Method method = c.getMethod(methodName, parametersType);
			return method.invoke(object, args);
		} else {
			Method method = c.getMethod(methodName);
			return method.invoke(object);
		}
	}

	/**
	 * Static state is cleared only when _resetProxy completes. On an exception the error is logged
	 * and the previous values stay.
	 */
	public static void resetProxy(Context appContext) {
		try {
			_resetProxy(appContext);

			set = false;
			host = null;
			port = null;
			Log.d("EXGATE_LIB_PROXY", "ProxySettings.resetProxy()");
		} catch (Exception e) {
			Log.e(TAG, "Error in ProxySettings.resetProxy().", e);
		}
	}

	/**
	 * setSystemProperties(null, 0) stores an empty host and port "0". Each SDK branch then nulls
	 * the proxy through the same route setProxy uses.
	 */
	private static void _resetProxy(Context ctx) throws Exception {
		setSystemProperties(null, 0);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			Object requestQueueObject = getRequestQueue(ctx);
			if (requestQueueObject != null) {
				setDeclaredField(requestQueueObject, "mProxyHost", null);
			}
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			setICSProxy(null, 0);
		} else {
			setKitkatProxy(null, 0, ctx.getApplicationContext());
		}
	}

	private static void setDeclaredField(Object obj, String name,
			Object value) throws SecurityException, NoSuchFieldException,
			IllegalArgumentException, IllegalAccessException {
		Field f = obj.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(obj, value);
	}

	public static boolean setProxy(Context appContext, String url) {
		URL u;
		try {
			u = new URL(url);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return setProxy(appContext,
				u.getHost(),
				u.getPort() > 0 ? u.getPort() : 80);
	}

	/**
	 * The system properties are written before the WebView step, so they stay changed even when
	 * that step fails and the result is false.
	 */
	public static boolean setProxy(Context appContext, String host, int port) {
		boolean ret = false;
		try {
			setSystemProperties(host, port);

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
				Object requestObj = getRequestQueue(appContext);
				if (requestObj != null) {
					setDeclaredField(requestObj, "mProxyHost", new HttpHost(
							host, port, "http"));
					ret = true;
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				ret = setICSProxy(host, port);
			} else {
				ret = setKitkatProxy(host, port, appContext.getApplicationContext());
			}

			Log.d("EXGATE_LIB_PROXY", "ProxySettings.setProxy(): host -> " + host + ""
					+ ", port -> " + port);
		} catch (Exception e) {
			Log.e(TAG, "Error in ProxySettings.setProxy().", e);
		}

		set = ret;
		if (ret) {
			ProxySettings.host = host;
			ProxySettings.port = port;
		}
		return ret;
	}

	/**
	 * Builds the properties object in every case, but on reset (null host) sends a null payload
	 * instead of it.
	 */
	private static boolean setICSProxy(String host, int port)
			throws ClassNotFoundException, NoSuchMethodException,
			IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		Class wvcClass = Class.forName("android.webkit.WebViewCore");
		Class proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

		if (wvcClass == null || proxyPropertiesClass == null) {
			return false;
		}

		Method sendStaticMessage = wvcClass.getDeclaredMethod(
				"sendStaticMessage",
				new Class[] { Integer.TYPE, Object.class });
		Constructor proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(
				new Class[] { String.class, Integer.TYPE,
						String.class });

		sendStaticMessage.setAccessible(true);
		proxyPropertiesConstructor.setAccessible(true);

		Object proxyProperties = proxyPropertiesConstructor.newInstance(new Object[] { host, port,
				null });
		if (host == null) {
			sendStaticMessage.invoke(null,
					new Object[] { PROXY_CHANGED, null });
		} else {
			sendStaticMessage.invoke(null,
					new Object[] { PROXY_CHANGED, proxyProperties });
		}

		return true;
	}

	/**
	 * Each value of mReceivers is cast to an ArrayMap whose keys are the registered receivers.
	 * Only the first matching receiver gets the new proxy. Any reflection failure is rethrown
	 * unchecked, and setProxy and resetProxy then catch it.
	 */
	private static boolean setKitkatProxy(String host, int port, Context appContext) {
		try {
			Field mLoadedApkField = Class.forName("android.app.Application").getDeclaredField("mLoadedApk");
			mLoadedApkField.setAccessible(true);
			Object loadedApk = mLoadedApkField.get(appContext);

			Field mReceiversField = Class.forName("android.app.LoadedApk").getDeclaredField("mReceivers");
			mReceiversField.setAccessible(true);
			ArrayMap mReceivers = (ArrayMap) mReceiversField.get(loadedApk);
			// Prefer a ProxyChangeListener$ProxyReceiver, fall back to any ProxyChangeListener
			for (Object receiverMap : mReceivers.values()) {
				for (Object rec : ((ArrayMap) receiverMap).keySet()) {
					if (rec == null) {
						continue;
					}
					Class<?> clazz = rec.getClass();
					if (isProxyChangeListenerProxyReceiver(clazz)) {
						invokeOnReceive(host, port, appContext, rec, clazz);
						return true;
					}
				}
			}

			for (Object receiverMap : mReceivers.values()) {
				for (Object rec : ((ArrayMap) receiverMap).keySet()) {
					if (rec == null) {
						continue;
					}
					Class<?> clazz = rec.getClass();
					if (isProxyChangeListener(clazz)) {
						invokeOnReceive(host, port, appContext, rec, clazz);
						return true;
					}
				}
			}
			// No WebView has registered its receiver yet, so nothing takes the proxy
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The intent's "proxy" extra is built from (host, port, null): through ProxyInfo from LOLLIPOP
	 * on, and through ProxyProperties before that. On reset the host is null and the port 0.
	 */
	private static void invokeOnReceive(String host, int port, Context appContext, Object rec, Class<?> clazz) throws NoSuchMethodException, ClassNotFoundException, IllegalAccessException, InstantiationException, InvocationTargetException {
		Method onReceiveMethod = clazz.getDeclaredMethod("onReceive",
				Context.class, Intent.class);
		Intent intent = new Intent(
				"android.intent.action.PROXY_CHANGE");
		String className = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? "android.net.ProxyInfo" : "android.net.ProxyProperties";
		Constructor<?> construct = Class
				.forName(className)
				.getConstructor(
						new Class[]{String.class, Integer.TYPE,
								String.class});
		construct.setAccessible(true);
		intent.putExtra("proxy", (Parcelable) construct
				.newInstance(host, port, null));
		onReceiveMethod.invoke(rec, appContext, intent);
	}

	private static boolean isProxyChangeListener(Class<?> clazz) {
		return isClassNameContains(clazz, "ProxyChangeListener");
	}

	private static boolean isProxyChangeListenerProxyReceiver(Class<?> clazz) {
		return isClassNameContains(clazz, "ProxyChangeListener$ProxyReceiver");
	}

	/**
	 * A class counts when its name contains pattern, or when any declared field has a type whose
	 * name does. That way a receiver that holds a ProxyChangeListener in a field also matches.
	 * Every class examined is logged.
	 */
	private static boolean isClassNameContains(Class<?> clazz, String pattern) {
		if (clazz == null || clazz.getName() == null) {
			return false;
		}

		Log.d("EXGATE_LIB_PROXY", "mReceivers entry class: " + clazz.getName());
		if (clazz.getName().contains(pattern)) {
			Log.d("EXGATE_LIB_PROXY", pattern + " is detected in mReceivers.");
			return true;
		}
		Field[] declaredFields = clazz.getDeclaredFields();
		if (declaredFields == null) {
			return false;
		}
		for (Field field : declaredFields) {
			if (field == null) {
				continue;
			}
			Class<?> fieldType = field.getType();
			if (fieldType == null || fieldType.getName() == null) {
				continue;
			}
			if (fieldType.getName().contains(pattern)) {
				Log.d("EXGATE_LIB_PROXY", pattern + " is detected in mReceivers field \"" + field.getName()
						+ "\", type: \"" + fieldType.getName() + "\", " +
						"in class: " + clazz.getName());
				return true;
			}
		}

		return false;
	}

	/**
	 * The http and https properties get the same host and port. A null host is written as ""
	 * because System.setProperty rejects null values.
	 */
	private static void setSystemProperties(String host, int port) {
		System.setProperty("http.proxyHost", host == null ? "" : host);
		System.setProperty("http.proxyPort", "" + port);
		System.setProperty("https.proxyHost", host == null ? "" : host);
		System.setProperty("https.proxyPort", "" + port);
	}
}
