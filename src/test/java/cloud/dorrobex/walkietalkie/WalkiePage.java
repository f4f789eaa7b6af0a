package cloud.dorrobex.walkietalkie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import webviewprovider.ShadowServiceWorkerController;

/**
 * Plays the phone and the Walkie web page for the tests and the start: launches MainActivity, posts
 * plugin calls to the bridge's message handler as the page's JavaScript does, and starts the service
 * that a plugin asked the phone for.
 */
final class WalkiePage {
    private static int callbackId;

    private WalkiePage() {
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        ShadowServiceWorkerController.installWebViewPackage();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    static WebView webView(MainActivity activity) {
        return activity.getBridge().getWebView();
    }

    /** Runs what the plugin thread and then the main thread have pending. */
    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a WalkieDuty method and returns the script by which the bridge answered, if any. */
    static String call(MainActivity activity, String method, JSObject options) {
        WebView webView = webView(activity);
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSObject()
            .put("type", "message")
            .put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", "WalkieDuty")
            .put("methodName", method)
            .put("options", options)
            .toString());
        idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /**
     * Delivers the intent the plugin sent to the running service, or starts the service with it, as
     * the phone does. Returns the service, or null when none was started.
     */
    static WalkieDutyService deliverServiceIntent(WalkieDutyService running) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null || running != null) {
            if (intent != null) running.onStartCommand(intent, 0, 2);
            return running;
        }
        return Robolectric.buildService(WalkieDutyService.class, intent).create().startCommand(0, 1).get();
    }
}
