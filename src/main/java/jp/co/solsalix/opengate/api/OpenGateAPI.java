/*
 * Extends the library API class with a slot for the current activity and with a factory. The
 * factory builds the API, retries a failed build once, and then requests a notification token and
 * sets the app's version number. Through CreationResult, create reports whether the retry was
 * needed.
 */
package jp.co.solsalix.opengate.api;

import android.content.Context;
import android.os.Bundle;

import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.log.Log;

import java.io.IOException;

import jp.co.solsalix.opengate.notification.NotificationToken;
import jp.co.solsalix.opengate.ui.activity.AbstractBaseActivity;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public class OpenGateAPI extends com.norsatix.exgate.lib.api.OpenGateAPI {

	public OpenGateAPI(Context context) throws IOException {
		this(context, null);
	}

	public OpenGateAPI(Context context, Bundle savedInstanceState) throws IOException {
		super(context, savedInstanceState);
	}

	/**
	 * A plain holder that callers set and read.
	 */
	private AbstractBaseActivity currentActivity;


	public AbstractBaseActivity getCurrentActivity() {
		return currentActivity;
	}

	public void setCurrentActivity(AbstractBaseActivity currentActivity) {
		this.currentActivity = currentActivity;
	}



    /**
     * OpenGateAPIを生成し、通知トークンとクライアントバージョンを設定する.
     *
     * @param context
     * @param savedInstanceState
     */
    public static CreationResult create(final Context context, final Bundle savedInstanceState) {
        // Stays false unless the first construction failed and the second one succeeded.
        boolean cacheBroken = false;

        try {
            OpenGateAPI api;
            try {
                // An IOException here is logged and construction is tried once more; if that also
                // throws, the outer catch turns it into a RuntimeException.
                api = new OpenGateAPI(context, savedInstanceState);
            } catch (final IOException e) {
                Log.e("EXGATE_LIB", e.getMessage(), e);

                // 生成に失敗した場合は一度だけ再生成する
                api = new OpenGateAPI(context, savedInstanceState);
                // Set only after the retry has returned, so a failed retry never reports
                // cacheBroken.
                cacheBroken = true;
            }

            // api is reassigned in the catch, so the anonymous callback needs this final copy to
            // capture it.
            final OpenGateAPI apiForCallback = api;

            //通知トークンを取得
            NotificationToken.get(new AsyncCallback<String>() {
                // The token reaches the API only through onResult; on failure it is only logged
                // and no token is set here.
                @Override
                public void onResult(String result) {
                    // 通知トークンをSDKにセット
                    apiForCallback.setNotificationToken(result);
                    Log.i("EXGATE_LIB", "Notification token generated: " + result);
                }

                @Override
                public void onException(Exception e) {
                    Log.w("EXGATE_LIB", "Getting notification token failure", e);
                }
            });

            // Set right after the token request, without waiting for the callback.
            api.setClientVersion(UIUtils.getVersionNo(context));

            return new CreationResult(api, cacheBroken);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static class CreationResult {
        public boolean cacheBroken = false;
        public OpenGateAPI openGateAPI;

        public CreationResult(OpenGateAPI openGateAPI, boolean cacheBroken) {
            this.openGateAPI = openGateAPI;
            this.cacheBroken = cacheBroken;
        }
    }






}
