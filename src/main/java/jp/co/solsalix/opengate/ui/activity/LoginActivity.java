/*
 * Login screen. On each start it shows any message stored under "og.msg", reading it with
 * clearing. It blanks the remembered password if a message was shown or if the API does not keep
 * passwords, refills both fields from the API, and resets temp files, proxy settings and the
 * WebView cache. The login button sends the entered name and password through api.doLogin. The
 * callback maps error codes to messages and posts all dialog and navigation work to the UI
 * handler. On success the server message is stored under "og.msg" and the menu screen opens.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.exgate.lib.proxy.ProxySettings;

import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public class LoginActivity extends AbstractBaseActivity implements View.OnClickListener {
  private EditText tLoginName;
  private EditText tLoginPassword;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A missing terminal id shows an alert whose button closes the screen; the layout is still
    // built underneath it.
    if (api.getTerminalId() == null) {
      showInvalidDeviceError();
    }

    // Uses the design-specific login layout when one exists, as resolved by getResourceId.
    setContentView(getResourceId("login", "layout"));

    tLoginName = findViewById(R.id.Login_tLoginName);
    tLoginPassword = findViewById(R.id.Login_tLoginPassword);
    Button buttonLogin = findViewById(R.id.Login_bLogin);
    buttonLogin.setOnClickListener(this);

    UIUtils.setAllCapsOffToButton(buttonLogin);
  }

  private void showInvalidDeviceError() {
    alert(getString(R.string.msgInvalidDeviceError), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    String loginMsg = (String) super.getStoreObject("og.msg", true);
    if (loginMsg != null) {
      showToast(loginMsg);
      // When a message is shown, the stored password is cleared, so the password field below is
      // filled with an empty string.
      api.setLoginPassword("");
    }
    if (!api.storePassword())
      api.setLoginPassword("");

    tLoginPassword.setText(api.getLoginPassword());
    tLoginName.setText(api.getLoginName());
    deleteTempDir();
    ProxySettings.resetProxy(this);

    // clear web cache
    WebView w = new WebView(this);
    // clearCache(true) also removes disk files. The cache is shared by the app's WebViews, so a
    // throwaway instance is enough to clear it.
    w.clearCache(true);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.Login_bLogin:
        doLogin();
        break;
    }

  }

  private void doLogin() {
    String loginName = StringUtils.toString(tLoginName.getText());
    String loginPassword = StringUtils.toString(tLoginPassword.getText());

    // Cookies are cleared only when both fields are filled and the name differs from the one the
    // API remembers, for example when switching from user a to user b. An empty field skips this
    // step, and doLogin reports the empty-field error code.
    if (!StringUtils.isEmpty(loginName) && !StringUtils.isEmpty(loginPassword)) {
      if (!loginName.equals(api.getLoginName()))
        UIUtils.clearCookies(this);
    }

    showProgressDialog();

    api.doLogin(loginName, loginPassword, new AsyncCallback<OpenGateAPI.APIResult>() {
      @Override
      public void onResult(OpenGateAPI.APIResult result) {
        // The checks run in order and later matches win, so a non-null server message replaces any
        // local error text. For an error with none of these codes and no server message, msg stays
        // null.
        String msg = null;
        if (OpenGateAPI.APIErrorCode.INVALID_SERVER_URL.equals(result.errorCode))
          msg = getString(R.string.msgIllegalServerErrorExceptSetup);
        if (OpenGateAPI.APIErrorCode.LOGIN_LOGIN_NAME_OR_PASSWORD_EMPTY.equals(result.errorCode))
          msg = getString(R.string.msgEmptyLoginError);
        if (OpenGateAPI.APIErrorCode.LOGIN_FAILURE.equals(result.errorCode))
          msg = getString(R.string.msgLoginError);
        if (result.serverMessage != null)
          msg = result.serverMessage;

        // On error the progress dialog is closed, the message is shown, and the user stays on this
        // screen.
        if (result.error) {
          final String errorMessage = msg;
          handler.post(new Runnable() {
            @Override
            public void run() {
              closeProgressDialog();
              alert(errorMessage);
            }
          });
          return;
        }

        // The server message is kept under the key that onStart reads, so it appears as a toast
        // the next time this screen starts.
        storeObject("og.msg", result.serverMessage);
        handler.post(new Runnable() {
          @Override
          public void run() {
            closeProgressDialog();
            doPaging(MenuActivity.class);
            tLoginPassword.setText("");
          }
        });
      }

      @Override
      public void onException(final Exception e) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            closeProgressDialog();
            showSystemError(e);
          }
        });
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    getMenuInflater().inflate(R.menu.login_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The menu items open the setup and about screens. Any other item returns false, so the
    // framework handles it.
    switch (item.getItemId()) {
      case R.id.Login_Menu_go_setting:
        super.doPaging(SetupActivity.class);
        return true;
      case R.id.Login_Menu_go_auther:
        super.doPaging(AutherActivity.class);
        return true;
    }
    return false;
  }
}
