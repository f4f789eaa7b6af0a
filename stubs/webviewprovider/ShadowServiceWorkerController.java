package webviewprovider;

import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the phone's WebView provider, which Robolectric lacks and Capacitor's Bridge needs: a
 * ServiceWorkerController that keeps the client it is given, and an installed WebView package with
 * a version name. Named in robolectric.properties; tests and the start call installWebViewPackage.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    private static final ServiceWorkerController CONTROLLER = new ServiceWorkerController() {
        private ServiceWorkerClient client;

        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
            // This stub returns null, unlike Android, which returns a ServiceWorkerWebSettings
            // object.
            return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {
            // The client is kept but never called, whereas Android hands service worker requests
            // to it.
            this.client = client;
        }
    };

    @Implementation
    public static ServiceWorkerController getInstance() {
        return CONTROLLER;
    }

    public static void installWebViewPackage() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.54";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }
}
