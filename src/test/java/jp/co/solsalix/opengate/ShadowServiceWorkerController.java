package jp.co.solsalix.opengate;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's ServiceWorkerController, which Robolectric lacks: it keeps the client the app sets. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  /** The client last set through the controller. */
  public static ServiceWorkerClient client;

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
        client = serviceWorkerClient;
      }
    };
  }
}
