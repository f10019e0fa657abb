/*
 * Stand-in for the WebView provider's service-worker controller (Robolectric shadow of
 * ServiceWorkerController): Robolectric has no WebView provider, and Capacitor's bridge hands the
 * controller its service-worker client at start.
 */
package com.velbenia.app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class HostServiceWorkerController {
    private static final ServiceWorkerController controller = new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return controller;
    }
}
