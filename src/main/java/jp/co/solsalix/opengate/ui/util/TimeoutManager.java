/*
 * Adds the app's timeout reaction to the library timeout manager. It stores a timeout message
 * under "og.msg" in the application object store. Then, through the handler, it logs out with
 * reason "TIMEOUT" and opens the login screen.
 */
package jp.co.solsalix.opengate.ui.util;

import android.os.Handler;

import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.timeout.TimeoutActivity;

import jp.co.solsalix.opengate.kccs.R;
import jp.co.solsalix.opengate.ui.activity.LoginActivity;

public class TimeoutManager extends com.norsatix.exgate.lib.api.timeout.TimeoutManager {

	/**
	 * Bound to the looper of the thread that constructs the manager, so the posted logout and
	 * navigation run there.
	 */
	private Handler handler = new Handler();

	public TimeoutManager(TimeoutActivity activity, OpenGateAPI api) {
		super(activity, api);
	}

	public void defaultOnTimeout() {
		// Stored right away, before the posted task runs, so the message is in the store before
		// the login screen opens.
		UIUtils.storeObject(getTimeoutActivityAsActivity(), "og.msg", getTimeoutActivityAsActivity().getString(R.string.msgTimeout));
		handler.post(new Runnable() {
			public void run() {
				api.logout("TIMEOUT");
				UIUtils.doPaging(getTimeoutActivityAsActivity(), LoginActivity.class);
			}
		});
	}

}
