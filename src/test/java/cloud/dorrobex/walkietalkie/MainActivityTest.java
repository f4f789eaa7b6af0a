package cloud.dorrobex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ROOT = "https://walkie.tavernly.example";
    private static final String SSO = ROOT + "/sso/tavernly?token=t1&signature=s1";
    private static final String LAUNCH = "https://app.tavernly.example/launch/walkie";

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /** Finishes the root page, waits out the watchdog and answers its probe. */
    private static void answerWatchdogProbe(WebView webView, String answer) {
        webView.loadUrl(ROOT + "/");
        client(webView).onPageFinished(webView, ROOT + "/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        ShadowWebView shadow = shadowOf(webView);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("currentUser"));
        shadow.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
    }

    @Test
    public void launchRegistersPluginsAndLoadsWalkie() {
        MainActivity activity = WalkiePage.launch(null).get();
        assertNotNull(activity.getBridge().getPlugin("WalkieDuty"));
        assertNotNull(activity.getBridge().getPlugin("WalkieUpdate"));
        WebView webView = WalkiePage.webView(activity);
        assertEquals(ROOT, shadowOf(webView).getLastLoadedUrl());
        assertEquals("WalkieWebViewClient", client(webView).getClass().getSimpleName());
    }

    @Test
    public void trustedSsoLinkLoadsOnColdStartAndNewIntentOnce() {
        ActivityController<MainActivity> controller = WalkiePage.launch(link(SSO));
        WebView webView = WalkiePage.webView(controller.get());
        assertEquals(SSO, shadowOf(webView).getLastLoadedUrl());

        webView.loadUrl(ROOT);
        controller.newIntent(link(SSO));
        WalkiePage.idle();
        assertEquals("the same link loads once", ROOT, shadowOf(webView).getLastLoadedUrl());

        String next = ROOT + "/sso/tavernly/?token=t2&signature=s2";
        controller.newIntent(link(next));
        WalkiePage.idle();
        assertEquals(next, shadowOf(webView).getLastLoadedUrl());

        controller.newIntent(link("https://walkie.tavernly.example:8443/sso/tavernly?token=t3&signature=s3"));
        WalkiePage.idle();
        assertEquals(next, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void untrustedSsoLinksAreRejected() {
        assertEquals(SSO, MainActivity.trustedSsoUrl(SSO));
        assertNull(MainActivity.trustedSsoUrl("http://walkie.tavernly.example/sso/tavernly?token=t&signature=s"));
        assertNull(MainActivity.trustedSsoUrl("https://evil.example/sso/tavernly?token=t&signature=s"));
        assertNull(MainActivity.trustedSsoUrl("https://walkie.tavernly.example:8443/sso/tavernly?token=t&signature=s"));
        assertNull(MainActivity.trustedSsoUrl("https://u@walkie.tavernly.example/sso/tavernly?token=t&signature=s"));
        assertNull(MainActivity.trustedSsoUrl(ROOT + "/sso/tavernly?token=&signature=s"));
        assertNull(MainActivity.trustedSsoUrl(ROOT + "/sso/tavernly?token=t"));
        assertNull(MainActivity.trustedSsoUrl(ROOT + "/sso/tavernly/x?token=t&signature=s"));
    }

    @Test
    public void manifestRoutesSsoLinksToMainActivity() {
        Intent intent = link(SSO).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        assertNotNull(info);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);
    }

    @Test
    public void trustedSsoNavigationStaysInWebViewAndCancelsWatchdog() {
        WebView webView = WalkiePage.webView(WalkiePage.launch(null).get());
        webView.loadUrl(ROOT + "/");
        client(webView).onPageFinished(webView, ROOT + "/");
        assertFalse(client(webView).shouldOverrideUrlLoading(webView, request(SSO)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertFalse(shadowOf(webView).getLastEvaluatedJavascript().contains("currentUser"));
    }

    @Test
    public void watchdogRecoversOnceThenShowsPanelAndFlagSurvivesRecreation() {
        ActivityController<MainActivity> controller = WalkiePage.launch(null);
        WebView webView = WalkiePage.webView(controller.get());
        answerWatchdogProbe(webView, "\"authenticated\"");
        assertEquals(ROOT + "/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("__walkieNativeAuthLinkBridge"));

        answerWatchdogProbe(webView, "\"missing\"");
        assertEquals(LAUNCH, shadowOf(webView).getLastLoadedUrl());

        controller.recreate();
        WalkiePage.idle();
        webView = WalkiePage.webView(controller.get());
        answerWatchdogProbe(webView, "null");
        assertEquals(ROOT + "/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("walkie-native-auth-recovery"));
    }

    @Test
    public void httpAuthErrorOnWalkieRecoversButNotOnTavernlyLogin() {
        WebView webView = WalkiePage.webView(WalkiePage.launch(null).get());
        WebResourceResponse unauthorized = new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized",
            Collections.emptyMap(), null);
        client(webView).onReceivedHttpError(webView, request("https://app.tavernly.example/login"), unauthorized);
        WalkiePage.idle();
        assertNotEquals(LAUNCH, shadowOf(webView).getLastLoadedUrl());

        client(webView).onReceivedHttpError(webView, request(ROOT + "/"), unauthorized);
        WalkiePage.idle();
        assertEquals(LAUNCH, shadowOf(webView).getLastLoadedUrl());
    }
}
