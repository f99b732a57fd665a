/*
 * Pairs two lifecycle calls. storeSuspendTime saves the current time in the API. A later
 * checkTimeout compares the elapsed time with the server's timeout in seconds, which it fetches
 * asynchronously, and sets the flag and notifies the screen once that timeout is exceeded. The
 * check is skipped while the screen declines it, during in-app navigation, or when no suspend time
 * has been stored.
 */
package com.norsatix.exgate.lib.api.timeout;

import android.app.Activity;

import com.norsatix.exgate.lib.api.OpenGateAPI;
import com.norsatix.exgate.lib.api.async.AsyncCallback;

import java.util.Date;

/**
 * 画面の中断時刻を記録し、再開時にサーバのタイムアウトを超えていれば TimeoutActivity#onTimeout() を呼ぶ。
 */
public class TimeoutManager {

    /** アプリ内の画面遷移中は true */
    public static boolean isChangingActivity = false;

    public boolean isTimeoutOccured = false;

    protected OpenGateAPI api;

    private TimeoutActivity activity;

    public TimeoutManager(TimeoutActivity activity, OpenGateAPI api) {
        this.activity = activity;
        this.api = api;
    }

    protected Activity getTimeoutActivityAsActivity() {
        return (Activity) activity;
    }

    public void storeSuspendTime() {
        api.setLastSuspendTime(new Date());
    }

    public void checkTimeout() {
        if (!activity.shouldCheckTimeout() || isChangingActivity) {
            return;
        }
        final Date lastSuspendTime = api.getLastSuspendTime();
        if (lastSuspendTime == null) {
            return;
        }
        api.getTimeoutSecond(new AsyncCallback<Long>() {
            @Override
            public void onResult(Long timeout) {
                // A timeout of 0 or less disables the check. With 300 seconds, a 301-second gap
                // gives 301000 ms, which is more than 300000 ms, so the timeout fires.
                if (timeout > 0 && new Date().getTime() - lastSuspendTime.getTime() > timeout * 1000) {
                    isTimeoutOccured = true;
                    activity.onTimeout();
                }
            }

            @Override
            public void onException(Exception e) {
                activity.onExceptionWhenCheckTimeout(e);
            }
        });
    }
}
