/*
 * Edits the connection setup: the server URL, tenant code and login name are filled from the API,
 * along with the model, terminal ID and phone number. The password field starts empty. If the
 * activity was launched with ViewIntent data, that data overwrites the fields and setup runs at
 * once. doSetup sends the field values to api.doSetup, turns the returned error code or server
 * message into alert text, and pages to LoginActivity on success. The cancel and clear-cookie
 * buttons handle the other actions.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.intent.ViewIntent;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.util.UIUtils;

/**
 * 設定画面
 */
public class SetupActivity extends AbstractBaseActivity implements OnClickListener {

	/** サーバ入力項目 */
	private EditText tServerUrl;

	/** テナントコード入力項目 */
	private EditText tTenantCode;

	/** ログイン入力項目 */
	private EditText tLoginName;

	/** パスワード入力項目 */
	private EditText tLoginPassword;


	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Any exception while building the screen is logged and reported with a generic error
        // instead of closing the activity.
        try {
    	    super.onCreate(savedInstanceState);

    		super.setContentView(R.layout.setup);
            Button buttonCancel = findViewById(R.id.Setup_bCancel);
    		buttonCancel.setOnClickListener(this);
    		UIUtils.setAllCapsOffToButton(buttonCancel);
            Button buttonUpdate = findViewById(R.id.Setup_bUpdate);
    		buttonUpdate.setOnClickListener(this);
    		UIUtils.setAllCapsOffToButton(buttonUpdate);
            Button buttonClearCookies = findViewById(R.id.Setup_bClearCookies);
    		buttonClearCookies.setOnClickListener(this);
    		UIUtils.setAllCapsOffToButton(buttonClearCookies);
    		((TextView) findViewById(R.id.Setup_tModel)).setText(super.api.getModelString());
    		this.tServerUrl = findViewById(R.id.Setup_tServerUrl);
    		this.tServerUrl.setText(super.api.getServerUrl());
    		this.tTenantCode = findViewById(R.id.Setup_tTenantCode);
    		this.tTenantCode.setText(super.api.getTenantCode());
    		this.tLoginName = findViewById(R.id.Setup_tLoginName);
    		this.tLoginName.setText(super.api.getLoginName());
    		// The password is never prefilled from the API, only from launch data, so a manual
    		// update needs it typed in.
    		this.tLoginPassword = findViewById(R.id.Setup_tLoginPassword);
            final String terminalId = super.api.getTerminalId();
            // 端末IDは先頭16文字まで表示する
            final String terminalIdShown = ((terminalId != null && terminalId.length() > 16) ? terminalId.substring(0, 16) : terminalId);
            final TextView tTerminalId = findViewById(R.id.Setup_tUdid);
            tTerminalId.setText(terminalIdShown);
            tTerminalId.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // ClipboardManager with ClipData exists only from Honeycomb on; the copy takes
                    // the text shown, so a long ID is copied truncated.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        if (manager != null) {
                            manager.setPrimaryClip(ClipData.newPlainText("",tTerminalId.getText()));
                            showToast(R.string.msgTerminalIdCopied);
                        }
                    }
                    // Returning false leaves the long click unconsumed.
                    return false;
                }
            });
            TextView telNoView = findViewById(R.id.Setup_tTelNo);
            telNoView.setText(super.api.getTelNo());
            TextView telNolabelView = findViewById(R.id.Setup_lTelNo);
            // INVISIBLE hides the label and value but keeps their space in the layout.
            if (StringUtils.isEmpty(super.api.getTelNo())) {
                telNolabelView.setVisibility(View.INVISIBLE);
                telNoView.setVisibility(View.INVISIBLE);
            }

            ViewIntent intent = new ViewIntent(this.getIntent());
            if (intent.hasData()) {
                this.tServerUrl.setText(intent.createServerUrl());
                this.tLoginName.setText(intent.getLoginName());
                this.tLoginPassword.setText(intent.getLoginPassword());
                this.tTenantCode.setText(intent.getTenantCode());
        		// The auto-accept values are set before doSetup so the launch-triggered setup runs
        		// with them.
        		super.api.setAutoAcceptPassword(intent.getAutoAcceptPassword());
        		super.api.setAutoAcceptPeriod(intent.getAutoAcceptPeriod());
        		// doSetup reads the fields just filled, so launch data is applied without a button
        		// press.
        		this.doSetup();
            }
        } catch (Exception e) {
            Log.e("EXGATE_LIB", e.getMessage(), e);
    		super.alert(super.getString(R.string.msgUnknownError), null);
        }
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.Setup_bCancel:
			super.doPaging(LoginActivity.class);
			break;
		case R.id.Setup_bUpdate:
			this.doSetup();
			break;
		case R.id.Setup_bClearCookies:
			this.clearCookies();
			break;
		default:
			break;
		}
	}

	/**
	 * セットアップを実行
	 */
	private void doSetup() {

		String serverUrl = StringUtils.toString(this.tServerUrl.getText());
		String tenantCode = StringUtils.toString(this.tTenantCode.getText());
		String loginName = StringUtils.toString(this.tLoginName.getText());
		String loginPassword = StringUtils.toString(this.tLoginPassword.getText());
		super.showProgressDialog();
		super.api.doSetup(serverUrl, tenantCode, loginName, loginPassword,
			new AsyncCallback<OpenGateAPI.APIResult>() {

				@Override
				public void onResult(OpenGateAPI.APIResult result) {
					// The checks run in order and a later match replaces the text; a server
					// message overrides all of them, for example SETUP_AUTH_FAILURE with a server
					// message shows the server message.
					String text = null;
					if (OpenGateAPI.APIErrorCode.SETUP_SERVER_URL_EMPTY.equals(result.errorCode)) {
						text = SetupActivity.super.getString(R.string.msgEmptyServerError);
					}
					if (OpenGateAPI.APIErrorCode.INVALID_SERVER_URL.equals(result.errorCode)) {
						text = SetupActivity.super.getString(R.string.msgIllegalServerError);
					}
					if (OpenGateAPI.APIErrorCode.SETUP_LOGIN_NAME_OR_PASSWORD_OR_TENANT_CODE_EMPTY.equals(result.errorCode)) {
						text = SetupActivity.super.getString(R.string.msgEmptySetupInfoError);
					}
					if (OpenGateAPI.APIErrorCode.SETUP_AUTH_FAILURE.equals(result.errorCode)) {
						text = SetupActivity.super.getString(R.string.msgInvalidSetupInfoError);
					}
					if (result.serverMessage != null) {
						text = result.serverMessage;
					}
					// Success is decided by the error flag alone, not by whether an error code
					// matched.
					if (result.error) {
						final String msg = text;
						// Dialog and alert work is posted to the handler because this callback may
						// not run on the UI thread.
						SetupActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								SetupActivity.this.closeProgressDialog();
								SetupActivity.this.alert(msg);
							}
						});
					} else {
						SetupActivity.this.handler.post(new Runnable() {
							@Override
							public void run() {
								SetupActivity.this.closeProgressDialog();
								SetupActivity.super.doPaging(LoginActivity.class);
							}
						});
					}
				}

				@Override
				public void onException(final Exception e) {
                    SetupActivity.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is closed on the exception path too, so it never
                            // stays open after a failure.
                            SetupActivity.this.closeProgressDialog();
                            SetupActivity.this.showSystemError(e);
                        }
                    });
				}
		});
	}

	/** cookieクリア */
	private void clearCookies() {
		// After the cookies are cleared, a toast tells the user that it was done.
		UIUtils.clearCookies(this);
		super.showToast(R.string.msgClearCookie);
	}

}
