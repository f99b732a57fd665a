/*
 * Fetches the current Firebase Messaging registration token asynchronously after enabling
 * delivery-metrics export, and passes it to the callback. A failed task, or an exception thrown
 * while starting the request, goes to onException instead, so the caller hears back through the
 * same callback either way.
 */
package jp.co.solsalix.opengate.notification;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.norsatix.exgate.lib.api.async.AsyncCallback;

public class NotificationToken {
  public static void get(final AsyncCallback<String> callback) {
    try {
      FirebaseMessaging.getInstance().setDeliveryMetricsExportToBigQuery(true);
      FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
        @Override
        public void onComplete(Task<String> task) {
          if (!task.isSuccessful()) {
            callback.onException(task.getException());
            return;
          }

          callback.onResult(task.getResult());
        }
      });
    } catch (Exception e) {
      callback.onException(e);
    }
  }
}
