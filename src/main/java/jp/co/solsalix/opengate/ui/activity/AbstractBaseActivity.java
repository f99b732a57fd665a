/*
 * Shared base for the app's screens. onCreate sets up a notification channel on Android 8 and
 * later, fetches or creates the OpenGateAPI object that all activities share through the
 * application store under "og.api", marks itself as the current activity, and sets up a
 * TimeoutManager. Subclasses must call super.onCreate before they use api, handler or
 * timeoutManager. Lifecycle hooks drive the timeout logic: onPause stores the suspend time and
 * onResume runs the check. The remaining methods are thin helpers over UIUtils, the application
 * store and a progress dialog.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.norsatix.exgate.lib.api.timeout.TimeoutActivity;
import com.norsatix.log.Log;

import java.io.File;
import java.util.Map;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.util.TimeoutManager;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public abstract class AbstractBaseActivity extends AppCompatActivity implements TimeoutActivity {
  public static final String TEMP_DIR_NAME = "temp";
  protected TimeoutManager timeoutManager;
  protected OpenGateAPI api;
  protected Handler handler;
  /**
   * Replaced on each showProgressDialog call; closeProgressDialog dismisses only the latest one.
   */
  protected ProgressDialog progressDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d("EXGATE_LIB", this.getClass().getSimpleName() + "/onCreate");
    super.onCreate(savedInstanceState);

    // Re-creating an existing channel id is allowed, so running this in every activity's onCreate
    // is not an error.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      String id = getString(R.string.default_notification_channel_id);
      String name = getString(R.string.default_notification_channel_name);
      NotificationManager nm = getSystemService(NotificationManager.class);
      nm.createNotificationChannel(new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT));
    }

    OpenGateApplication.setCurrentActivity(this.getClass(), this);
    api = (OpenGateAPI) getStoreObject("og.api");
    // The API is built, using the saved instance state if there is one, only when nothing is
    // stored yet. Every later activity reuses the stored instance.
    if (api == null) {
      OpenGateAPI.CreationResult creationResult = OpenGateAPI.create(this, savedInstanceState);
      api = creationResult.openGateAPI;
      // A broken cache only triggers an alert; the newly created API is still stored and used.
      if (creationResult.cacheBroken) {
        UIUtils.alert(this, getString(R.string.msgCacheError), null);
      }
      storeObject("og.api", api);
    }
    // Set even when the API is reused, so consumers such as the notification dialog target this
    // screen.
    api.setCurrentActivity(this);
    timeoutManager = new TimeoutManager(this, api);

    handler = new Handler();
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    // FLAG_SECURE blocks screenshots and keeps the window content out of recent-apps previews when
    // screen capture is not allowed.
    if (!api.canCaptureScreen()) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    setupProgressBar();
  }

  /**
   * The indeterminate spinner lives in the action bar's custom view, which
   * setSupportProgressBarIndeterminateVisibility toggles. The activity theme must therefore
   * provide a support action bar.
   */
  private void setupProgressBar() {
    ProgressBar pb = new ProgressBar(this);
    pb.setVisibility(View.GONE);
    pb.setIndeterminate(true);
    getSupportActionBar().setDisplayShowCustomEnabled(true);
    getSupportActionBar().setCustomView(pb);
  }

  @Override
  public void setSupportProgressBarIndeterminateVisibility(boolean visible) {
    getSupportActionBar().getCustomView().setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void showSystemError(Throwable t) {
    Log.e("EXGATE_LIB", "Unknown error occured.", t);
    UIUtils.showSystemError(this, t);
  }

  /**
   * Looks up the name with the design-code prefix first and falls back to the plain name. For
   * example, with design code "blue", getResourceId("login", "layout") returns blue_login if it
   * exists, otherwise login, and 0 if neither exists.
   */
  protected int getResourceId(String name, String type) {
    if (getDesignResouceId(name, type) == 0)
      return getResources().getIdentifier(name, type, this.getPackageName());

    return getDesignResouceId(name, type);
  }

  private int getDesignResouceId(String name, String type) {
    String designCode = getDesignCode();

    return getResources().getIdentifier(designCode + "_" + name, type, this.getPackageName());
  }

  protected String getDesignCode() {
    return api.getDesignCode();
  }

  @Override
  protected void onDestroy() {
    Log.d("EXGATE_LIB", this.getClass().getSimpleName() + "/onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    Log.d("EXGATE_LIB", this.getClass().getSimpleName() + "/onPause");
    super.onPause();
    // Stores the moment the screen is left; onResume then asks the same TimeoutManager to check
    // for a timeout.
    timeoutManager.storeSuspendTime();
  }

  @Override
  protected void onRestart() {
    Log.d("EXGATE_LIB", this.getClass().getSimpleName() + "/onRestart");
    super.onRestart();
  }

  @Override
  public void onTimeout() {
    timeoutManager.defaultOnTimeout();
  }

  @Override
  public void onExceptionWhenCheckTimeout(final Exception e) {
    // Timeout checks may report errors off the UI thread, so the error dialog is posted to the
    // handler created in onCreate.
    handler.post(new Runnable() {
      @Override
      public void run() {
        UIUtils.showSystemError(AbstractBaseActivity.this, e);
      }
    });
  }

  @Override
  protected void onResume() {
    Log.d("EXGATE_LIB", this.getClass().getSimpleName() + "/onResume");
    super.onResume();
    timeoutManager.checkTimeout();
    // The flag is cleared only after checkTimeout has run in this onResume.
    TimeoutManager.isChangingActivity = false;
  }

  @Override
  protected void onStart() {
    Log.d("EXGATE_LIB", this.getClass().getSimpleName() + "/onStart");
    super.onStart();

    api.setCurrentActivity(this);
    // Records in the shared store which screen is in front, by its class.
    storeObject("og.current.activity", getClass());
  }

  @Override
  protected void onStop() {
    Log.d("EXGATE_LIB", this.getClass().getSimpleName() + "/onStop");
    super.onStop();
  }

  public void doPaging(Class<?> cls) {
    UIUtils.doPaging(this, cls);
  }

  public void doPaging(Class<?> cls, Map<String, ?> data) {
    UIUtils.doPaging(this, cls, data);
  }

  public void storeObject(String key, Object obj) {
    ((OpenGateApplication) getApplication()).setObject(key, obj);
  }

  public Object getStoreObject(String key) {
    return ((OpenGateApplication) getApplication()).getObject(key);
  }

  public Object getStoreObject(String key, boolean andClear) {
    return ((OpenGateApplication) getApplication()).getObject(key, andClear);
  }

  public AlertDialog alert(String message) {
    return UIUtils.alert(this, message, null);
  }

  public AlertDialog alert(String message, DialogInterface.OnClickListener listener) {
    return UIUtils.alert(this, message, listener);
  }

  public void showToast(int msgId) {
    UIUtils.showToast(this, msgId);
  }

  public void showToast(String msg) {
    UIUtils.showToast(this, msg);
  }

  public void showProgressDialog() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setMessage(getString(R.string.msgInProgress));
    progressDialog.setCancelable(false);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.show();
  }

  public void closeProgressDialog() {
    progressDialog.dismiss();
  }

  public Handler getHandler() {
    return handler;
  }

  /**
   * Deletes only the files directly inside the temp directory and then the directory itself. A
   * nested subdirectory would keep File.delete from removing the directory.
   */
  protected void deleteTempDir() {
    File dir = new File(getFilesDir(), TEMP_DIR_NAME);
    if (dir.exists()) {
      for (String fileName : dir.list()) {
        new File(dir, fileName).delete();
      }
      dir.delete();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    Log.d("EXGATE_LIB", this.getClass().getSimpleName() + "/onSaveInstanceState");
    super.onSaveInstanceState(outState);
    // Lets the API add its own state to the bundle that OpenGateAPI.create receives in a later
    // onCreate.
    api.saveInstanceState(outState);
  }

  public void logout(String logoutMsg) {
    api.logout(logoutMsg);
    doPaging(LoginActivity.class);
  }

  @Override
  public boolean shouldCheckTimeout() {
    return false;
  }
}
