package norderio.bond.stubs;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView's service-worker controller, which Robolectric lacks (its getInstance
 * throws without a WebView provider). No service workers run here, so the client the bridge sets
 * is never called and there are no settings to hand out.
 */
@Implements(ServiceWorkerController.class)
public class ServiceWorkerStandIn {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        // Gives null here, whereas the device gives a settings object.
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };

    @Implementation
    protected static ServiceWorkerController getInstance() { return CONTROLLER; }
}
