package cloud.dorrobex.walkietalkie;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.net.URI;
import java.net.URISyntaxException;

public class MainActivity extends BridgeActivity {
    private static final String TAG = "WalkieMainActivity";
    private static final String WALKIE_HOST = "walkie.tavernly.example";
    private static final String SSO_PATH = "/sso/tavernly";
    private static final String PLATFORM_WALKIE_LAUNCH_URL = "https://app.tavernly.example/launch/walkie";

    // Time the page gets to show its sign-in UI or a signed-in user before the
    // authentication probe runs.
    private static final long AUTH_WATCHDOG_DELAY_MS = 12_000L;
    /**
     * The probe yields one of three strings, and evaluateJavascript passes it back JSON-encoded,
     * so 'missing' arrives as "\"missing\"". If any sign-in or startup-recovery element is
     * present, the result is 'prompt' even when a user is also set, so the page's own sign-in UI
     * is left alone.
     */
    private static final String AUTH_STATE_PROBE =
        "(function(){var app=window.walkieTalkie;" +
        "if(document.getElementById('platform-login-btn')||" +
        "document.getElementById('walkie-config-signin')||" +
        "document.getElementById('walkie-startup-recovery'))return 'prompt';" +
        "if(app&&app.currentUser)return 'authenticated';return 'missing';})()";

    /**
     * Running this twice adds only one panel, because the second run finds the existing id and
     * returns 'existing'. The panel goes on documentElement when the page has no body yet.
     */
    private static final String SHOW_MANUAL_AUTH_RECOVERY =
        "(function(){var id='walkie-native-auth-recovery';" +
        "if(document.getElementById(id))return 'existing';" +
        "var panel=document.createElement('section');" +
        "panel.id=id;panel.setAttribute('role','alert');" +
        "panel.style.cssText='position:fixed;left:16px;right:16px;top:16px;z-index:2147483647;'+" +
        "'padding:16px;background:#fff;color:#171717;border:2px solid #b42318;border-radius:8px;'+" +
        "'box-shadow:0 8px 28px rgba(0,0,0,.28);font:16px/1.4 sans-serif;text-align:left';" +
        "var title=document.createElement('strong');title.textContent='Sign in required';" +
        "var copy=document.createElement('p');" +
        "copy.textContent='Walkie could not restore your Tavernly session automatically.';" +
        "copy.style.cssText='margin:8px 0 12px';" +
        "var button=document.createElement('button');button.type='button';" +
        "button.textContent='Sign in to Tavernly';" +
        "button.style.cssText='min-height:44px;padding:10px 14px;border:0;border-radius:6px;'+" +
        "'background:#b42318;color:#fff;font:600 16px sans-serif';" +
        "button.onclick=function(){window.location.href='" + PLATFORM_WALKIE_LAUNCH_URL + "';};" +
        "panel.appendChild(title);panel.appendChild(copy);panel.appendChild(button);" +
        "(document.body||document.documentElement).appendChild(panel);" +
        "return 'shown';})()";

    /**
     * Bundle key that carries the once-only recovery flag across activity recreation, so a
     * restored activity does not redirect automatically a second time.
     */
    private static final String STATE_AUTH_RECOVERY_ATTEMPTED =
        "walkie.authRecoveryAttempted";
    // Carries the handled SSO URL, so a recreated activity does not load the used link again.
    private static final String STATE_LAST_HANDLED_SSO_URL = "walkie.lastHandledSsoUrl";

    // Points Platform login links and the sign-in buttons at the Platform
    // Walkie launch URL, rewriting existing links and intercepting clicks.
    private static final String INSTALL_AUTH_LINK_BRIDGE =
        "(function(){var launch='" + PLATFORM_WALKIE_LAUNCH_URL + "';" +
        "var links=document.getElementsByTagName('a');" +
        "for(var i=0;i<links.length;i++){" +
        "if(links[i].getAttribute('href')==='https://app.tavernly.example/login')links[i].href=launch;}" +
        "if(window.__walkieNativeAuthLinkBridge)return 'existing';" +
        "window.__walkieNativeAuthLinkBridge=true;" +
        "document.addEventListener('click',function(event){" +
        "var node=event.target;" +
        "while(node&&node!==document){" +
        "var id=node.id||'';var href=node.getAttribute?node.getAttribute('href'):null;" +
        "if(id==='platform-login-btn'||id==='walkie-config-signin'||href==='https://app.tavernly.example/login'){" +
        "event.preventDefault();event.stopImmediatePropagation();" +
        "window.location.href=launch;return;}node=node.parentNode;}" +
        "},true);return 'installed';})()";

    /**
     * Callbacks posted here run on the main thread, where the WebView must be used.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable authenticationWatchdog;
    /**
     * Holds the last SSO URL that was loaded, so the same link delivered again is not reloaded. It
     * starts empty, so the first trusted link is always loaded. It is kept across recreation.
     */
    private String lastHandledSsoUrl = "";
    private boolean automaticAuthRecoveryAttempted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Restored before the bridge exists, so no page callback can see the default value.
        automaticAuthRecoveryAttempted =
            savedInstanceState != null
            && savedInstanceState.getBoolean(
                STATE_AUTH_RECOVERY_ATTEMPTED,
                false
            );
        if (savedInstanceState != null) {
            lastHandledSsoUrl = savedInstanceState.getString(STATE_LAST_HANDLED_SSO_URL, "");
        }
        // Plugins must be registered before super.onCreate, which builds the bridge with the
        // plugins registered so far.
        registerPlugin(WalkieDutyPlugin.class);
        registerPlugin(WalkieUpdatePlugin.class);
        super.onCreate(savedInstanceState);
        if (getBridge() != null) {
            // The client can only be swapped after super.onCreate, because the bridge and its
            // WebView do not exist before then.
            getBridge().setWebViewClient(new WalkieWebViewClient(getBridge(), this));
        }
        // Handles an App Link that cold-starts the activity. Links that arrive while it is running
        // come through onNewIntent.
        openTrustedSsoIntent(getIntent());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(
            STATE_AUTH_RECOVERY_ATTEMPTED,
            automaticAuthRecoveryAttempted
        );
        outState.putString(STATE_LAST_HANDLED_SSO_URL, lastHandledSsoUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Removes a pending watchdog so it cannot probe the WebView after the activity is gone.
        cancelAuthenticationWatchdog();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() on the newest link, so it matches what was just opened.
        setIntent(intent);
        openTrustedSsoIntent(intent);
    }

    private void openTrustedSsoIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        String ssoUrl = trustedSsoUrl(intent);
        if (ssoUrl == null || ssoUrl.equals(lastHandledSsoUrl)) return;

        WebView webView = getBridge() != null ? getBridge().getWebView() : null;
        if (webView == null) {
            Log.e(TAG, "Unable to open trusted Walkie SSO App Link because the WebView is unavailable");
            return;
        }

        // Recorded before the post, so a duplicate that arrives before the load runs is also
        // dropped.
        lastHandledSsoUrl = ssoUrl;
        Log.i(TAG, "Opening trusted Walkie SSO App Link in the app WebView");
        // stopLoading abandons whatever page is in flight, so the signed SSO URL replaces it
        // rather than racing it.
        webView.post(() -> {
            webView.stopLoading();
            webView.loadUrl(ssoUrl);
        });
    }

    static String trustedSsoUrl(Intent intent) {
        return intent != null && Intent.ACTION_VIEW.equals(intent.getAction())
            ? trustedSsoUrl(intent.getDataString())
            : null;
    }

    /**
     * Accepts only https on the Walkie host with no user info, default or 443 port, path exactly
     * the SSO path with or without a trailing slash, and a non-empty token and signature. For
     * example, "...?token=a&signature=b" passes; "?token=&signature=b" and a ":8443" port fail.
     * The result is the URI's ASCII form.
     */
    static String trustedSsoUrl(String candidate) {
        if (candidate == null || candidate.trim().isEmpty()) return null;
        try {
            URI uri = new URI(candidate);
            String path = uri.getPath();
            boolean trustedEndpoint = "https".equalsIgnoreCase(uri.getScheme())
                && WALKIE_HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && (SSO_PATH.equals(path) || (SSO_PATH + '/').equals(path));
            return trustedEndpoint
                && hasNonEmptyQueryParameter(uri.getRawQuery(), "token")
                && hasNonEmptyQueryParameter(uri.getRawQuery(), "signature")
                ? uri.toASCIIString()
                : null;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    /**
     * Compares raw, still-encoded pairs, and the name must start the pair. So "xtoken=1" does not
     * count, "token=" and a bare "token" count as missing, and any non-empty duplicate is enough.
     */
    private static boolean hasNonEmptyQueryParameter(String rawQuery, String parameterName) {
        if (rawQuery == null || rawQuery.isEmpty()) return false;
        String prefix = parameterName + '=';
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith(prefix) && pair.length() > prefix.length()) return true;
        }
        return false;
    }

    /**
     * On the Walkie root page, installs the link bridge and, after a delay,
     * probes the page's authentication state, starting recovery when no
     * sign-in UI or signed-in user is found.
     */
    private void scheduleAuthenticationWatchdog(WebView webView, String url) {
        // Each page finish replaces the earlier pending watchdog, so only the latest page is
        // probed.
        cancelAuthenticationWatchdog();
        if (webView == null || !isWalkieRootUrl(url)) return;
        installWalkieAuthenticationLinkBridge(webView, url);

        authenticationWatchdog = () -> {
            // Checked again before and after the probe, because the user may leave the root page
            // during the delay or while the script runs.
            if (!isWalkieRootUrl(webView.getUrl())) return;
            webView.evaluateJavascript(AUTH_STATE_PROBE, result -> {
                if (!isWalkieRootUrl(webView.getUrl())) return;
                // Reinstalled here so that login links the page added after load are also
                // rewritten.
                installWalkieAuthenticationLinkBridge(webView, webView.getUrl());
                if (!shouldRedirectForAuthenticationProbe(result)) return;
                recoverAuthentication(
                    webView,
                    "Walkie authentication UI did not initialize"
                );
            });
        };
        mainHandler.postDelayed(authenticationWatchdog, AUTH_WATCHDOG_DELAY_MS);
    }

    private void cancelAuthenticationWatchdog() {
        if (authenticationWatchdog == null) return;
        mainHandler.removeCallbacks(authenticationWatchdog);
        authenticationWatchdog = null;
    }

    /**
     * Root means a missing, empty or "/" path. Query and fragment are not checked.
     */
    static boolean isWalkieRootUrl(String candidate) {
        if (candidate == null || candidate.trim().isEmpty()) return false;
        try {
            URI uri = new URI(candidate);
            String path = uri.getPath();
            return "https".equalsIgnoreCase(uri.getScheme())
                && WALKIE_HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && (path == null || path.isEmpty() || "/".equals(path));
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Both 'prompt' and 'authenticated' leave the page as it is.
     */
    static boolean shouldRedirectForAuthenticationProbe(String result) {
        // An empty probe result is treated the same as a missing session.
        return result == null
            || "null".equals(result)
            || "\"missing\"".equals(result);
    }

    static boolean isPlatformWalkieLaunchUrl(String candidate) {
        return PLATFORM_WALKIE_LAUNCH_URL.equals(candidate);
    }

    static boolean shouldKeepTrustedSsoInWebView(String candidate) {
        return trustedSsoUrl(candidate) != null;
    }

    void installWalkieAuthenticationLinkBridge(WebView webView, String url) {
        if (webView == null || !isTrustedWalkieUrl(url)) return;
        webView.evaluateJavascript(INSTALL_AUTH_LINK_BRIDGE, null);
    }

    static boolean isTrustedWalkieUrl(String candidate) {
        if (candidate == null || candidate.trim().isEmpty()) return false;
        try {
            URI uri = new URI(candidate);
            return "https".equalsIgnoreCase(uri.getScheme())
                && WALKIE_HOST.equalsIgnoreCase(uri.getHost())
                && uri.getUserInfo() == null
                && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (URISyntaxException ignored) {
            return false;
        }
    }

    /**
     * Only the first recovery is automatic. Later ones show the manual panel.
     */
    static boolean mayAutomaticallyRecoverAuthentication(boolean alreadyAttempted) {
        return !alreadyAttempted;
    }

    private void recoverAuthentication(WebView webView, String reason) {
        if (webView == null) return;
        // The flag is set before loadUrl, so a second failure shows the panel instead of
        // redirecting again.
        if (mayAutomaticallyRecoverAuthentication(automaticAuthRecoveryAttempted)) {
            automaticAuthRecoveryAttempted = true;
            Log.w(TAG, reason + "; opening Platform Walkie launch once");
            webView.loadUrl(PLATFORM_WALKIE_LAUNCH_URL);
            return;
        }
        Log.w(TAG, reason + "; waiting for manual sign-in to avoid a redirect loop");
        webView.evaluateJavascript(SHOW_MANUAL_AUTH_RECOVERY, null);
    }

    void handleMainFrameHttpError(WebView view, int statusCode, Uri uri) {
        if (view == null || uri == null || (statusCode != 401 && statusCode != 403)) return;
        String host = uri.getHost();
        String path = uri.getPath();
        boolean authHost = "app.tavernly.example".equals(host) || WALKIE_HOST.equals(host);
        // Recovery itself leads to the login and launch routes. An error there is left alone so
        // recovery does not reload the launch URL in a loop.
        boolean platformTerminalRoute = "app.tavernly.example".equals(host)
            && path != null
            && (path.startsWith("/login") || path.startsWith("/launch/walkie"));
        if (!authHost || platformTerminalRoute) return;

        String diagnosticPath = host + (path == null ? "" : path);
        // Posted so that recovery runs after the error callback has returned.
        view.post(() -> recoverAuthentication(
            view,
            "Recovering from HTTP " + statusCode + " at " + diagnosticPath
        ));
    }

    private static final class WalkieWebViewClient extends BridgeWebViewClient {
        private final MainActivity activity;

        WalkieWebViewClient(Bridge bridge, MainActivity activity) {
            super(bridge);
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri url = request != null ? request.getUrl() : null;
            // Returning false keeps the signed SSO load in this WebView and skips the bridge's own
            // routing.
            if (url != null && shouldKeepTrustedSsoInWebView(url.toString())) {
                // A signed SSO navigation is underway, so the pending watchdog
                // must not start recovery.
                activity.cancelAuthenticationWatchdog();
                Log.i(TAG, "Keeping trusted signed Walkie SSO navigation in the app WebView");
                return false;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The link bridge is installed on any trusted Walkie page. The watchdog then narrows
            // to the root page only.
            activity.installWalkieAuthenticationLinkBridge(view, url);
            activity.scheduleAuthenticationWatchdog(view, url);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            if (request == null || errorResponse == null || !request.isForMainFrame()) return;
            activity.handleMainFrameHttpError(view, errorResponse.getStatusCode(), request.getUrl());
        }
    }
}
