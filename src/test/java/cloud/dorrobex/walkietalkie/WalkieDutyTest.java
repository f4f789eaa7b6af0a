package cloud.dorrobex.walkietalkie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import walkieserver.WalkieServerStub;

@RunWith(RobolectricTestRunner.class)
public class WalkieDutyTest {
    private WalkieServerStub server;
    private MainActivity activity;
    private WalkieDutyService service;

    @Before
    public void setUp() throws InterruptedException {
        server = WalkieServerStub.startOnLoopback(0);
        activity = WalkiePage.launch(null).get();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (service != null) service.onDestroy();
        server.stop(1000);
    }

    private JSObject guest() {
        return new JSObject().put("websocketUrl", server.url()).put("channel", "7").put("screenName", "Rook");
    }

    private JSObject platform() {
        return new JSObject().put("websocketUrl", server.url()).put("channel", "7")
            .put("token", "tok").put("signature", "sig").put("handoffKey", "hand");
    }

    private static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Answers the activity's permission prompt as the user and the phone do. */
    private void answerPrompt(String expected, boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(expected, request.requestedPermissions[0]);
        if (granted) grant(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
            new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        WalkiePage.idle();
    }

    @Test
    public void startRejectsMissingOptions() {
        assertTrue(WalkiePage.call(activity, "start", new JSObject().put("screenName", "Rook"))
            .contains("websocketUrl is required"));
        assertTrue(WalkiePage.call(activity, "start", new JSObject().put("websocketUrl", server.url()))
            .contains("screenName or token is required"));
        assertTrue(WalkiePage.call(activity, "start", new JSObject().put("websocketUrl", server.url()).put("token", "tok"))
            .contains("Platform SSO signature is required"));
        assertNull(WalkiePage.deliverServiceIntent(null));
    }

    @Test
    public void guestStartJoinsChannelInForegroundAndStopEndsIt() throws Exception {
        String answer = WalkiePage.call(activity, "start", guest());
        assertTrue(answer.contains("\"success\":true"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        service = WalkiePage.deliverServiceIntent(null);

        JSONObject join = server.awaitMessage("join");
        assertEquals("7", join.getString("channel"));
        assertEquals("Rook", join.getString("screenName"));
        assertFalse(join.getBoolean("trainingArmed"));
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        JSONObject status = WalkieDutyService.getStatusSnapshot();
        assertTrue(status.getBoolean("running"));
        assertTrue(status.getBoolean("connected"));
        assertEquals("guest", status.getString("authMode"));
        assertFalse(status.toString().contains("tok"));

        WalkiePage.call(activity, "stop", new JSObject());
        WalkiePage.deliverServiceIntent(service);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        String statusAnswer = WalkiePage.call(activity, "status", new JSObject());
        assertTrue(statusAnswer.contains("\"running\":false"));
    }

    @Test
    public void platformStartAsksMicrophoneThenBluetooth() throws Exception {
        WalkiePage.call(activity, "start", platform());
        answerPrompt(Manifest.permission.RECORD_AUDIO, true);
        answerPrompt(Manifest.permission.BLUETOOTH_CONNECT, true);
        service = WalkiePage.deliverServiceIntent(null);
        assertTrue(server.awaitMessage("join").getBoolean("trainingArmed"));
        assertEquals("platform", WalkieDutyService.getStatusSnapshot().getString("authMode"));
    }

    @Test
    public void platformStartRejectsDeniedMicrophone() {
        WalkiePage.call(activity, "start", platform());
        answerPrompt(Manifest.permission.RECORD_AUDIO, false);
        String answer = shadowOf(WalkiePage.webView(activity)).getLastEvaluatedJavascript();
        assertTrue(answer.contains("Microphone permission is required"));
        assertNull(WalkiePage.deliverServiceIntent(null));
    }

    @Test
    public void trainingStreamsOpusPacketsUntilServerStops() throws Exception {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
        installMicrophoneAndOpusEncoder();
        WalkiePage.call(activity, "start", platform());
        service = WalkiePage.deliverServiceIntent(null);
        server.awaitMessage("join");

        server.sendToApp(new JSONObject().put("type", "training_start").put("sessionId", "s1").put("expiresAt", 0));
        JSONObject started = server.awaitMessage("training_started");
        assertEquals("s1", started.getString("sessionId"));
        assertEquals(48_000, started.getInt("sampleRate"));
        assertTrue(started.getBoolean("complete"));
        List<JSONObject> packets = server.awaitMessages("training_packet", 3);
        for (int i = 0; i < packets.size(); i++) {
            assertEquals(i, packets.get(i).getLong("sequence"));
            assertEquals(i * 20_000L, packets.get(i).getLong("timestampUs"));
        }
        assertTrue(WalkieDutyService.getStatusSnapshot().getBoolean("trainingActive"));

        server.sendToApp(new JSONObject().put("type", "training_stop").put("sessionId", "s1").put("reason", "done"));
        assertEquals("done", server.awaitMessage("training_stopped").getString("reason"));
    }

    @Test
    public void guestDutyRefusesTraining() throws Exception {
        WalkiePage.call(activity, "start", guest());
        service = WalkiePage.deliverServiceIntent(null);
        server.awaitMessage("join");
        server.sendToApp(new JSONObject().put("type", "training_start").put("sessionId", "s2").put("expiresAt", 0));
        assertEquals("training_not_armed", server.awaitMessage("training_failed").getString("code"));
    }

    /** Stands in for the phone's microphone (silence in real time) and its Opus encoder. */
    private static void installMicrophoneAndOpusEncoder() {
        MediaFormat opus = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, 48_000, 1);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
            .setName("stand-in.opus.encoder")
            .setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(opus).setIsEncoder(true).build())
            .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, new ShadowMediaCodec.CodecConfig(3840, 3840,
            new ShadowMediaCodec.CodecConfig.Codec() {
                @Override
                public void process(ByteBuffer in, ByteBuffer out) {
                    out.put(new byte[] {(byte) 0xfc, (byte) in.remaining()});
                    in.position(in.limit());
                }

                @Override
                public void onConfigured(MediaFormat format, Surface surface,
                                         MediaCrypto crypto, int flags) {
                    byte[] head = new byte[19];
                    System.arraycopy("OpusHead".getBytes(), 0, head, 0, 8);
                    head[8] = 1;
                    head[9] = 1;
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(head));
                    format.setByteBuffer("csd-1", ByteBuffer.allocate(8));
                    format.setByteBuffer("csd-2", ByteBuffer.allocate(8));
                }
            }));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException interrupted) {
                    return 0;
                }
                return size;
            }
        });
    }
}
