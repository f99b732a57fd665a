/*
 * Wraps the library PDF viewer with this app's session handling: it reuses the stored OpenGateAPI,
 * or creates one from saved state, and builds a TimeoutManager around it. onPause records the
 * suspend time and onResume checks it, while timeout events are delegated to the manager. Screen
 * capture is blocked when the API disallows it.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.norsatix.exgate.lib.api.timeout.TimeoutActivity;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.util.TimeoutManager;
import jp.co.solsalix.opengate.ui.util.UIUtils;

/**
 * PDF 画面
 */
public class PDFActivity extends com.norsatix.exgate.pdf.PDFActivity implements TimeoutActivity {

	private OpenGateAPI api;
	private TimeoutManager tm;
	private Handler handler = new Handler();

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onCreate");
		super.onCreate(savedInstanceState);

		// 保存済みの OpenGate API を取得し、無ければ生成する
		OpenGateAPI openGateAPI = (OpenGateAPI) UIUtils.getStoreObject(this, "og.api");

		if (openGateAPI != null) {
			this.api = openGateAPI;
		} else {
			// When no API is stored, one is rebuilt from the saved state, and a broken cache is
			// reported to the user with an alert.
			OpenGateAPI.CreationResult result = OpenGateAPI.create(this, savedInstanceState);
			this.api = result.openGateAPI;
			// キャッシュ破壊の場合はダイアログを表示する
			if (result.cacheBroken) {
				UIUtils.alert(this, this.getString(R.string.msgCacheError), null);
			}
		}

		// The timeout manager needs the API, so it is created only after api has been assigned by
		// one of the two paths.
		this.tm = new TimeoutManager(this, this.api);

		// キーボードが自動で開かない設定
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// スクリーンキャプチャをOSレベルで禁止
		if (!this.api.canCaptureScreen()) {
			// FLAG_SECURE stops screenshots and keeps the window content out of the recent-apps
			// preview.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	/**
	 * @see com.norsatix.exgate.lib.api.timeout.TimeoutActivity#onTimeout()
	 */
	@Override
	public void onTimeout() {
		this.tm.defaultOnTimeout();
	}

	/**
	 * @see com.norsatix.exgate.lib.api.timeout.TimeoutActivity#onExceptionWhenCheckTimeout(java.lang.Exception)
	 */
	@Override
	public void onExceptionWhenCheckTimeout(final Exception e) {
		// The handler was created with the activity on the main thread, so the error dialog is
		// shown there whichever thread reports the exception.
		this.handler.post(new Runnable() {
			@Override
			public void run() {
				UIUtils.showSystemError(PDFActivity.this, e);
			}
		});
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onPause");
		super.onPause();
		// The suspend time recorded here is what checkTimeout compares against when the screen
		// resumes.
		this.tm.storeSuspendTime();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onResume");
		super.onResume();
		this.tm.checkTimeout();
		// The shared flag is cleared only after the timeout check has run.
		TimeoutManager.isChangingActivity = false;
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onSaveInstanceState");
		super.onSaveInstanceState(outState);
		// Saving the API state lets OpenGateAPI.create restore it when the activity is recreated.
		this.api.saveInstanceState(outState);
	}

	/**
	 * @see com.norsatix.exgate.lib.api.timeout.TimeoutActivity#shouldCheckTimeout()
	 */
	@Override
	public boolean shouldCheckTimeout() {
		return true;
	}

}
