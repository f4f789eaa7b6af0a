package cloud.dorrobex.walkietalkie;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.Locale;

/**
 * The aliases are the names passed to getPermissionState and requestPermissionForAlias.
 * BLUETOOTH_CONNECT exists from API 31, so it is only requested there.
 */
@CapacitorPlugin(
    name = "WalkieDuty",
    permissions = {
        @Permission(alias = "microphone", strings = Manifest.permission.RECORD_AUDIO),
        @Permission(alias = "bluetooth", strings = Manifest.permission.BLUETOOTH_CONNECT)
    }
)
public class WalkieDutyPlugin extends Plugin {
    private static final String TAG = "WalkieDutyPlugin";

    @PluginMethod
    public void start(PluginCall call) {
        String websocketUrl = call.getString("websocketUrl");
        String screenName = call.getString("screenName", "");
        String token = call.getString("token", "");
        String signature = call.getString("signature", "");
        String handoffKey = call.getString("handoffKey", "");
        String preferredInput = normalizeInput(call.getString("preferredInput", "auto"));

        if (websocketUrl == null || websocketUrl.trim().isEmpty()) {
            call.reject("websocketUrl is required");
            return;
        }

        // hasValue treats a whitespace-only value as absent.
        boolean tokenAuth = hasValue(token);
        boolean signatureAuth = hasValue(signature);
        boolean nameAuth = hasValue(screenName);
        boolean handoffAuth = hasValue(handoffKey);
        // Training needs token, signature and handoff key together, and recording consent follows
        // it. A guest start with only a screen name arms neither.
        boolean trainingArmed = tokenAuth && signatureAuth && handoffAuth;
        boolean recordingConsentArmed = trainingArmed;
        // A guest start needs a screen name. A token start also needs the signature.
        if (!tokenAuth && !nameAuth) {
            call.reject("screenName or token is required");
            return;
        }
        if (tokenAuth && !signatureAuth) {
            call.reject("Platform SSO signature is required. Reopen Walkie from Tavernly.");
            return;
        }
        if (trainingArmed && !(tokenAuth && signatureAuth && handoffAuth)) {
            call.reject("Training Mode requires an authenticated Tavernly session. Reopen Walkie from Tavernly.");
            return;
        }
        // Permissions are requested only when armed, so guest starts never prompt. The microphone
        // comes first, and Bluetooth is chained from its callback.
        if ((trainingArmed || recordingConsentArmed) && getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphonePermissionCallback");
            return;
        }
        if ((trainingArmed || recordingConsentArmed) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback");
            return;
        }

        startService(call, trainingArmed, recordingConsentArmed, preferredInput);
    }

    @PermissionCallback
    private void microphonePermissionCallback(PluginCall call) {
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            call.reject("Microphone permission is required for on-demand training sessions.");
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && getPermissionState("bluetooth") != PermissionState.GRANTED) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermissionCallback");
            return;
        }
        // start's locals are gone by now, so the flags are recomputed from the call's options
        // using the same all-three-credentials rule.
        startService(call, hasPlatformDutyCredentials(call), hasPlatformDutyCredentials(call), normalizeInput(call.getString("preferredInput", "auto")));
    }

    @PermissionCallback
    private void bluetoothPermissionCallback(PluginCall call) {
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            // Denying Bluetooth rejects the whole start, even though the microphone was granted.
            call.reject("Nearby devices permission is required to use a Bluetooth headset microphone.");
            return;
        }
        startService(call, hasPlatformDutyCredentials(call), hasPlatformDutyCredentials(call), normalizeInput(call.getString("preferredInput", "auto")));
    }

    // Every option is read again from the call, so the permission callbacks only need to supply
    // the derived flags.
    private void startService(PluginCall call, boolean trainingArmed, boolean recordingConsentArmed, String preferredInput) {
        String websocketUrl = call.getString("websocketUrl");
        String channel = call.getString("channel", "1");
        String screenName = call.getString("screenName", "");
        String token = call.getString("token", "");
        String signature = call.getString("signature", "");
        String handoffKey = call.getString("handoffKey", "");

        Intent intent = new Intent(getContext(), WalkieDutyService.class);
        intent.setAction(WalkieDutyService.ACTION_START_DUTY);
        intent.putExtra("websocketUrl", websocketUrl);
        intent.putExtra("channel", channel);
        intent.putExtra("screenName", screenName);
        intent.putExtra("token", token);
        intent.putExtra("signature", signature);
        intent.putExtra("handoffKey", handoffKey);
        intent.putExtra("trainingArmed", trainingArmed);
        intent.putExtra("recordingConsentArmed", recordingConsentArmed);
        intent.putExtra("preferredInput", preferredInput);
        // Only the auth mode is logged, never the token, signature or handoff key.
        Log.i(TAG, "Starting Duty service channel=" + channel + " authMode=" + (hasValue(token) ? "platform" : "guest") + " trainingArmed=" + trainingArmed + " recordingConsentArmed=" + recordingConsentArmed + " preferredInput=" + preferredInput);
        // startForegroundService is needed from API 26 to start a service while the app may be in
        // the background.
        ContextCompat.startForegroundService(getContext(), intent);
        // The snapshot is taken right away, so it may not reflect the start yet.
        call.resolve(WalkieDutyService.getStatusSnapshot());
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), WalkieDutyService.class);
        intent.setAction(WalkieDutyService.ACTION_STOP_DUTY);
        Log.i(TAG, "Stopping Duty service");
        getContext().startService(intent);
        call.resolve(WalkieDutyService.getStatusSnapshot());
    }

    @PluginMethod
    public void status(PluginCall call) {
        Log.d(TAG, "Duty status requested");
        call.resolve(WalkieDutyService.getStatusSnapshot());
    }

    static boolean hasValue(String value) {
        return value != null && !value.trim().isEmpty();
    }

    private static boolean hasPlatformDutyCredentials(PluginCall call) {
        return hasValue(call.getString("token", ""))
            && hasValue(call.getString("signature", ""))
            && hasValue(call.getString("handoffKey", ""));
    }

    // Trims and lowercases the value, so " Phone " becomes "phone". Null and unknown values become
    // "auto".
    private static String normalizeInput(String value) {
        String normalized = value == null ? "auto" : value.trim().toLowerCase(Locale.ROOT);
        return "bluetooth".equals(normalized) || "phone".equals(normalized) ? normalized : "auto";
    }
}
