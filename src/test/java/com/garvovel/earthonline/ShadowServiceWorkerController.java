/*
 * Registered as a shadow, it makes ServiceWorkerController.getInstance return a new do-nothing
 * controller on each call so the bridge's service worker setup can run.
 */
package com.garvovel.earthonline;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side host part: stands in for the device's service worker controller, which Robolectric
 * does not have (getInstance throws) and Capacitor's Bridge sets up when MainActivity starts. It
 * does nothing.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override
      public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // Returns no settings, and the client setter below ignores its argument.
        return null;
      }

      @Override
      public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
