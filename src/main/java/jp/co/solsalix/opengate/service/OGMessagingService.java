/*
 * Handles push messages and token changes from Firebase Messaging. An incoming notification is
 * shown as an OK dialog on whichever activity the shared API object reports as current. A new
 * notification is dropped while the previous dialog is still showing. A new token is stored on the
 * API object and sent to the server through updateTerminal; if the application holds no API object
 * yet, one is created first.
 */
package jp.co.solsalix.opengate.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.norsatix.exgate.lib.api.async.AsyncCallback;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.OpenGateApplication;
import jp.co.solsalix.opengate.api.OpenGateAPI;

public class OGMessagingService extends FirebaseMessagingService {

  /**
   * Static so it outlives each service callback. It is cleared only when OK is pressed, and it is
   * checked to suppress overlapping dialogs.
   */
  private static AlertDialog alertDialog;

  @Override
  public void onMessageReceived(final RemoteMessage message) {
    super.onMessageReceived(message);
    Log.d("EXGATE_LIB", "OGMessagingService#onMessageReceived({" + "messageId: " + message.getMessageId() + "})");
    showDialog(message.getNotification());
  }

  private void showDialog(final RemoteMessage.Notification notification) {
    if (alertDialog != null && alertDialog.isShowing()) {
      Log.d("EXGATE_LIB", "Notification alert dialog has showing. cancel show dialog.");
      return;
    }

    // The API object is shared through the application under "og.api". Without it there is no
    // current activity to attach the dialog to, so the message is ignored.
    OpenGateAPI api = (OpenGateAPI) ((OpenGateApplication) getApplication()).getObject("og.api");
    if (api == null) {
      return;
    }

    final Activity currentActivity = api.getCurrentActivity();
    // Dialogs must be built and shown on the UI thread, while messages arrive on a background
    // thread.
    currentActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        alertDialog = new AlertDialog.Builder(currentActivity)
            .setTitle(notification.getTitle())
            .setMessage(notification.getBody())
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                alertDialog = null;
              }
            })
            .create();
        alertDialog.show();
      }
    });
  }

  @Override
  public void onNewToken(final String token) {
    super.onNewToken(token);
    Log.i("EXGATE_LIB", "OGMessagingService#onNewToken(" + token + ")");

    OpenGateAPI api = (OpenGateAPI) ((OpenGateApplication) getApplication()).getObject("og.api");
    if (api == null) {
      // Creating the API here can throw SecurityException until the phone permission is granted.
      // In that case the token update is skipped, not retried.
      try {
        api = OpenGateAPI.create(this, null).openGateAPI;
      } catch (SecurityException e) {
        Log.w("EXGATE_LIB",
            "Phone permission is not granted yet. Updating notification token on server canceled");
        return;
      }
    }

    // The token is set on the API object first, and then updateTerminal is called. Success or
    // failure is only logged, with no retry.
    api.setNotificationToken(token);
    Log.i("EXGATE_LIB", "Updating notification token on server: " + token);
    api.updateTerminal(new AsyncCallback<Void>() {
      @Override
      public void onResult(Void aVoid) {
        Log.i("EXGATE_LIB", "Notification token on server update successful: " + token);
      }

      @Override
      public void onException(Exception e) {
        Log.e("EXGATE_LIB", "Notification token on server update failure: " + token, e);
      }
    });
  }
}
