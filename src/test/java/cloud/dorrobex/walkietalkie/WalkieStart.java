/*
 * Starts a WebSocket server on a free loopback port and launches MainActivity through WalkiePage.
 * It then makes the start, status and stop calls, passing the server's URL in the start options,
 * and prints each answer and finally everything the server received. The service is delivered once
 * after start and again just before its onDestroy.
 */
package cloud.dorrobex.walkietalkie;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import walkieserver.WalkieServerStub;

/**
 * The start, not a test: launches Walkie on the Robolectric phone (with the SSO App Link given as
 * -Dwalkie.link), goes on duty as a guest the way the Walkie page does against the stand-in server,
 * asks for the status, goes off duty, and prints what happened. See the README.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkieStart {
    @Test
    public void run() throws Exception {
        WalkieServerStub server = WalkieServerStub.startOnLoopback(0);
        String link = System.getProperty("walkie.link", "");
        // An empty property, which is the default, launches with no intent at all rather than a
        // VIEW intent for an empty URI.
        MainActivity activity = WalkiePage.launch(link.isEmpty() ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).get();
        System.out.println("WebView loaded: " + shadowOf(WalkiePage.webView(activity)).getLastLoadedUrl());

        JSObject duty = new JSObject().put("websocketUrl", server.url()).put("channel", "1").put("screenName", "Guest");
        System.out.println("start answered: " + WalkiePage.call(activity, "start", duty));
        WalkieDutyService service = WalkiePage.deliverServiceIntent(null);
        // Blocks until the server has recorded a join message, or throws AssertionError after the
        // server's ten-second wait.
        server.awaitMessage("join");
        System.out.println("status answered: " + WalkiePage.call(activity, "status", new JSObject()));
        System.out.println("stop answered: " + WalkiePage.call(activity, "stop", new JSObject()));
        WalkiePage.deliverServiceIntent(service).onDestroy();
        System.out.println("server received: " + server.received());
        server.stop(1000);
    }
}
