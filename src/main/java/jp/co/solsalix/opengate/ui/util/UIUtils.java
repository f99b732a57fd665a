/*
 * Static helpers used by the activities. They cover pixel math from display metrics, alerts and
 * toasts, javascript: URLs built from a menu's redirect HTML, and navigation between activities
 * with extras. They also clear cookies, look up versions, toggle the progress indicator and reach
 * the application-wide object store. No state is kept here; each method works on the context or
 * activity passed in, or on process-wide singletons such as CookieManager.
 */
package jp.co.solsalix.opengate.ui.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcelable;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.log.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.LoginActivity;

public class UIUtils {

	private static final String MY_WEBVIEW_VERSION_CLASS_NAME = "com.norsatix.mywebview.Version";

	/**
	 * Chooses which screen dimension calcPixcelByRatio scales.
	 */
	public static enum XorY {X, Y}

	public static int dpToPixcel(Context context, int dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: 10 dp at
		// density 2.625 gives 26.25 + 0.5, truncated to 26.
		return (int)(dp * scale + 0.5f);
	}

	public static int calcPixcelByRatio(Context context, double ratioWithoutPercentage, XorY xOrY) {
		double screenPixels = (xOrY == XorY.X ? context.getResources().getDisplayMetrics().widthPixels : context.getResources().getDisplayMetrics().heightPixels);
		// The ratio is a fraction, not a percentage: 0.5 on a screen 1080 pixels wide gives 540.
		return (int)(screenPixels * ratioWithoutPercentage + 0.5);
	}

	public static AlertDialog alert(Activity activity, String message, DialogInterface.OnClickListener clickListener) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(activity.getString(com.norsatix.log.R.string.app_name));
		alertDialogBuilder.setMessage(message);
		// With a null listener, as doPaging passes, OK only dismisses the dialog.
		alertDialogBuilder.setPositiveButton("OK", clickListener);
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		return alertDialog;
	}

	public static void showToast(Activity activity, int resourceId) {
		String message = activity.getString(resourceId);
		UIUtils.showToast(activity, message);

	}

	public static void showToast(Activity activity, String message) {
		Toast toast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public static String createJsUrl(MenuDto menu, OpenGateAPI api) {
		// Wraps the body as a URL, so a body "f()" becomes "javascript: f();".
		return String.format("javascript: %s;", createJsBody(menu, api));
	}

	public static String createJsBody(MenuDto menu, OpenGateAPI api) {
		return api.replaceParams(menu.redirectHtml, menu, false);
	}

	public static void doPaging(Activity activity, Class<?> klass) {
		UIUtils.doPaging(activity, klass, new HashMap<String, Object>());
	}

	public static void doPaging(Activity activity, Class<?> klass, Map<String, ?> objs) {
		try {
			// Set before the launch, as the PDF handler in FileInteraction also does.
			TimeoutManager.isChangingActivity = true;
			Intent intent = new Intent(activity, klass);
			// Keys must be Strings or the cast fails. Values that are neither Serializable nor
			// Parcelable are dropped. A value that is both is put twice, and the Parcelable put
			// replaces the first.
			for (Object key: objs.keySet()) {
				Object value = objs.get(key);
				if (value instanceof Serializable) {
					intent.putExtra((String)key, (Serializable)value);
				}
				if (value instanceof Parcelable) {
					intent.putExtra((String)key, (Parcelable)value);
				}
			}
			if (klass == LoginActivity.class) {
				// CLEAR_TOP removes the activities above an existing LoginActivity in the task, so
				// back cannot return to them.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
			activity.startActivity(intent);
		} catch(Exception e) {
			Log.e("EXGATE_LIB", e.getMessage(), e);
			UIUtils.alert(activity, activity.getString(R.string.msgUnknownError), null);
		}
	}

	public static void clearCookies(Context context) {
		// The context is not used; removeAllCookie clears every cookie in the process-wide
		// CookieManager.
		CookieManager.getInstance().removeAllCookie();
	}

	public static String getVersionNo(Context context) {
		PackageInfo packageInfo = null;
		try {
			// Looks up a fixed package name instead of context.getPackageName(), and turns a
			// missing package into an unchecked exception.
			packageInfo = context.getPackageManager().getPackageInfo("jp.co.solsalix.opengate.kccs", PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return packageInfo.versionName;
	}

	public static String getWebViewVersion() {
		// Returns null when the optional version class is absent or its VERSION field cannot be
		// read as a String.
		Class<?> klass = getWebViewVersionClass();
		if (klass == null) {
			return null;
		}
		try {
			Field field = klass.getDeclaredField("VERSION");
			// VERSION is read as a static field, so the object passed to get is ignored.
			return (String)field.get(klass);
		} catch(Exception e) {
			Log.w("EXGATE_LIB", e);
			return null;
		}
	}

	private static Class<?> getWebViewVersionClass() {
		try {
			return Class.forName(MY_WEBVIEW_VERSION_CLASS_NAME);
		} catch(ClassNotFoundException cnfe) {
			Log.i("EXGATE_LIB", "Class: " + MY_WEBVIEW_VERSION_CLASS_NAME + " does not exist.");
			return null;
		}
	}

	@SuppressLint("NewApi")
	public static void setAllCapsOffToButton(Button button) {
		// setAllCaps exists only from API 14 on, so older devices keep the default capitals.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			UIUtils.setAllCapsOffToButton_(button);
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private static void setAllCapsOffToButton_(Button button) {
		button.setAllCaps(false);
	}

	public static void showWebViewProgressIcon(WebView webView) {
		// Only AppCompat activities have the support progress indicator; for any other context
		// nothing changes.
		if (webView.getContext() instanceof AppCompatActivity) {
			((AppCompatActivity)webView.getContext()).setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	public static void hideWebViewProgressIcon(WebView webView) {
		if (webView.getContext() instanceof AppCompatActivity) {
			((AppCompatActivity)webView.getContext()).setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	public static Object getStoreObject(Activity activity, String key, boolean remove) {
		// The activity's application must be an OpenGateApplication, or these casts throw
		// ClassCastException.
		return ((OpenGateApplication)activity.getApplication()).getObject(key, remove);
	}

	public static Object getStoreObject(Activity activity, String key) {
		return ((OpenGateApplication)activity.getApplication()).getObject(key);
	}

	public static void storeObject(Activity activity, String key, Object value) {
		((OpenGateApplication)activity.getApplication()).setObject(key, value);
	}

	public static void showSystemError(Activity activity, Throwable t) {
		// The throwable is not used; the user sees only the generic unknown-error toast.
		String message = activity.getString(R.string.msgUnknownError);
		UIUtils.showToast(activity, message);
	}
}
