package jp.co.solsalix.opengate;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Does the host's part that Robolectric lacks (its ServiceWorkerController.getInstance() throws):
 * one controller that keeps the client the app sets. Declared in robolectric.properties.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

  public static ServiceWorkerClient client;

  private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      throw new UnsupportedOperationException();
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient serviceWorkerClient) {
      client = serviceWorkerClient;
    }
  };

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return CONTROLLER;
  }
}
