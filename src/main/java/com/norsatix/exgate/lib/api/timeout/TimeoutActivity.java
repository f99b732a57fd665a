/*
 * Screen callbacks used by TimeoutManager: whether to check at all, and notices of a timeout or an
 * error.
 */
package com.norsatix.exgate.lib.api.timeout;

public interface TimeoutActivity {

    void onTimeout();

    void onExceptionWhenCheckTimeout(Exception e);

    boolean shouldCheckTimeout();
}
