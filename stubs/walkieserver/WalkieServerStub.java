package walkieserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Walkie server: a WebSocket server on a loopback port that records each JSON
 * message the app sends, and sends the app the messages a test or the start gives it. Run alone
 * (main, optional port argument) it prints what it receives.
 */
public class WalkieServerStub extends WebSocketServer {
    private static final long WAIT_MS = 10_000;
    private final List<JSONObject> received = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile boolean printing;

    public WalkieServerStub(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts on a free loopback port and returns once it listens. */
    public static WalkieServerStub startOnLoopback(int port) throws InterruptedException {
        WalkieServerStub server = new WalkieServerStub(port);
        server.start();
        if (!server.started.await(WAIT_MS, TimeUnit.MILLISECONDS)) {
            throw new IllegalStateException("Walkie server stub did not start");
        }
        return server;
    }

    public String url() {
        return "ws://127.0.0.1:" + getPort() + "/duty";
    }

    /** Sends a message to every connected app. */
    public void sendToApp(JSONObject message) {
        broadcast(message.toString());
    }

    /** Waits for the first count messages of this type, in the order they came. */
    public synchronized List<JSONObject> awaitMessages(String type, int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (true) {
            List<JSONObject> matching = new ArrayList<>();
            for (JSONObject message : received) {
                if (type.equals(message.optString("type"))) matching.add(message);
            }
            if (matching.size() >= count) return matching.subList(0, count);
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) throw new AssertionError("No " + type + " message; received " + received);
            wait(left);
        }
    }

    public JSONObject awaitMessage(String type) throws InterruptedException {
        return awaitMessages(type, 1).get(0);
    }

    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public synchronized void onMessage(WebSocket connection, String text) {
        try {
            received.add(new JSONObject(text));
        } catch (JSONException error) {
            received.add(new JSONObject());
        }
        if (printing) System.out.println("server received: " + text);
        notifyAll();
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception error) {
        System.err.println("Walkie server stub: " + error);
    }

    public static void main(String[] args) throws InterruptedException {
        WalkieServerStub server = startOnLoopback(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.printing = true;
        System.out.println("Walkie server stub listening on " + server.url());
    }
}
