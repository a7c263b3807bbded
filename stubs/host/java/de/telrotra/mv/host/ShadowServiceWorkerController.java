/*
 * Host stand-in: Robolectric has no android.webkit.ServiceWorkerController, which Cordova's web
 * view client asks for at start. This shadow hands out one controller that keeps the client.
 */
package de.telrotra.mv.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            this.client = client;
        }
    };

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }
}
