package cloud.dorrobex.walkietalkie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the duty channel open in the foreground: a WebSocket to the Walkie server, joined as guest or
 * platform user, and the Training Mode capture that the server may ask for.
 */
public class WalkieDutyService extends Service implements WalkieMonitorCapture.Listener {
    private static final String TAG = "WalkieDutyService";
    static final String ACTION_START_DUTY = "cloud.dorrobex.walkietalkie.action.START_DUTY";
    static final String ACTION_STOP_DUTY = "cloud.dorrobex.walkietalkie.action.STOP_DUTY";
    private static final String NOTIFICATION_CHANNEL_ID = "walkie_duty";
    private static final int NOTIFICATION_ID = 1;

    // The state as of the last start or stop, read by the plugin from any thread.
    private static volatile boolean running;
    private static volatile boolean connected;
    private static volatile String channel;
    private static volatile String authMode;
    private static volatile boolean trainingArmed;
    private static volatile boolean recordingConsentArmed;
    private static volatile String preferredInput;
    private static volatile List<String> inputs = Collections.emptyList();
    private static volatile String lastError;
    private static volatile WalkieMonitorCapture activeCapture;

    private WalkieMonitorCapture capture;
    private volatile DutySocket socket;
    // Set by a stop while a capture runs, so the socket closes once its training_stopped is sent.
    private volatile boolean stopping;

    public static JSObject getStatusSnapshot() {
        WalkieMonitorCapture current = activeCapture;
        JSObject status = new JSObject();
        status.put("running", running);
        status.put("connected", connected);
        status.put("channel", channel == null ? JSONObject.NULL : channel);
        status.put("authMode", authMode == null ? JSONObject.NULL : authMode);
        status.put("trainingArmed", trainingArmed);
        status.put("recordingConsentArmed", recordingConsentArmed);
        status.put("preferredInput", preferredInput == null ? JSONObject.NULL : preferredInput);
        status.put("inputs", new JSArray(inputs));
        status.put("trainingActive", current != null && current.isRunning());
        status.put("lastError", lastError == null ? JSONObject.NULL : lastError);
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        capture = new WalkieMonitorCapture(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_START_DUTY.equals(action)) {
            startDuty(intent);
            return START_NOT_STICKY;
        }
        if (ACTION_STOP_DUTY.equals(action)) {
            endDuty();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        endDuty();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startDuty(Intent intent) {
        channel = intent.getStringExtra("channel");
        String token = intent.getStringExtra("token");
        authMode = WalkieDutyPlugin.hasValue(token) ? "platform" : "guest";
        trainingArmed = intent.getBooleanExtra("trainingArmed", false);
        recordingConsentArmed = intent.getBooleanExtra("recordingConsentArmed", false);
        preferredInput = intent.getStringExtra("preferredInput");
        inputs = WalkieMonitorCapture.availableInputs(this);
        lastError = null;
        connected = false;
        running = true;
        stopping = false;
        activeCapture = capture;
        // Foreground first: the phone expects it soon after startForegroundService.
        startForeground(NOTIFICATION_ID, buildNotification());

        JSObject join = new JSObject()
            .put("type", "join")
            .put("channel", channel)
            .put("screenName", intent.getStringExtra("screenName"))
            .put("token", token)
            .put("signature", intent.getStringExtra("signature"))
            .put("handoffKey", intent.getStringExtra("handoffKey"))
            .put("trainingArmed", trainingArmed)
            .put("recordingConsentArmed", recordingConsentArmed)
            .put("preferredInput", preferredInput);
        closeSocket();
        String websocketUrl = intent.getStringExtra("websocketUrl");
        try {
            socket = new DutySocket(new URI(websocketUrl), join);
            socket.connect();
        } catch (Exception error) {
            lastError = String.valueOf(error.getMessage());
            Log.e(TAG, "Unable to open duty channel " + channel + ": " + lastError);
        }
        Log.i(TAG, "Duty started channel=" + channel + " authMode=" + authMode);
    }

    private void endDuty() {
        running = false;
        connected = false;
        // A capture still running reports training_stopped first, and its listener then closes the
        // socket.
        stopping = true;
        capture.shutdown();
        if (!capture.isRunning()) {
            closeSocket();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    private synchronized void closeSocket() {
        DutySocket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel(
                NOTIFICATION_CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("On duty: channel " + channel)
            .setOngoing(true)
            .build();
    }

    private void send(JSObject message) {
        DutySocket current = socket;
        if (current != null && current.isOpen()) {
            current.send(message.toString());
        }
    }

    private void handleServerMessage(String text) throws JSONException {
        JSObject message = new JSObject(text);
        String type = message.getString("type", "");
        String sessionId = message.getString("sessionId");
        if ("training_start".equals(type)) {
            if (!trainingArmed || !recordingConsentArmed) {
                onFailure(sessionId, "training_not_armed",
                    "Training Mode needs an authenticated Tavernly session with recording consent");
            } else if (!capture.start(sessionId, preferredInput, message.optLong("expiresAt", 0L))) {
                onFailure(sessionId, "training_busy", "A training session is already active");
            }
        } else if ("training_stop".equals(type)) {
            capture.stop(message.getString("reason"));
        }
    }

    @Override
    public void onStarted(String sessionId, String inputDevice, WalkieMonitorCapture.OpusCodecInfo codecInfo) {
        send(new JSObject()
            .put("type", "training_started")
            .put("sessionId", sessionId)
            .put("inputDevice", inputDevice)
            .put("sampleRate", WalkieMonitorCapture.SAMPLE_RATE)
            .put("channels", WalkieMonitorCapture.CHANNELS)
            .put("packetDurationMs", WalkieMonitorCapture.PACKET_DURATION_MS)
            .put("bitRate", WalkieMonitorCapture.OPUS_BIT_RATE)
            .put("opusHead", Base64.encodeToString(codecInfo.identificationHeader, Base64.NO_WRAP))
            .put("preSkipNs", codecInfo.preSkipNs)
            .put("seekPreRollNs", codecInfo.seekPreRollNs)
            .put("complete", codecInfo.isComplete()));
    }

    @Override
    public void onPacket(String sessionId, long sequence, long timestampUs, long durationUs, byte[] payload) {
        send(new JSObject()
            .put("type", "training_packet")
            .put("sessionId", sessionId)
            .put("sequence", sequence)
            .put("timestampUs", timestampUs)
            .put("durationUs", durationUs)
            .put("payload", Base64.encodeToString(payload, Base64.NO_WRAP)));
    }

    @Override
    public void onStopped(String sessionId, String reason) {
        send(new JSObject().put("type", "training_stopped").put("sessionId", sessionId).put("reason", reason));
        if (stopping) {
            closeSocket();
        }
    }

    @Override
    public void onFailure(String sessionId, String code, String message) {
        send(new JSObject()
            .put("type", "training_failed")
            .put("sessionId", sessionId)
            .put("code", code)
            .put("message", message));
        if (stopping) {
            closeSocket();
        }
    }

    private final class DutySocket extends WebSocketClient {
        private final JSObject join;

        DutySocket(URI uri, JSObject join) {
            super(uri);
            this.join = join;
        }

        // Callbacks of a socket that a later start replaced change nothing.
        private boolean isCurrent() {
            return socket == this;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            if (!isCurrent()) return;
            connected = true;
            send(join.toString());
            Log.i(TAG, "Joined duty channel " + channel);
        }

        @Override
        public void onMessage(String text) {
            if (!isCurrent()) return;
            try {
                handleServerMessage(text);
            } catch (JSONException error) {
                Log.w(TAG, "Ignoring a server message that is not JSON");
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (isCurrent()) connected = false;
        }

        @Override
        public void onError(Exception error) {
            if (!isCurrent()) return;
            lastError = String.valueOf(error.getMessage());
            Log.w(TAG, "Duty channel failure: " + lastError);
        }
    }
}
