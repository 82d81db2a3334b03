package websocket;

import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A websocket connection (ws:// or wss://) made with Java-WebSocket, reported to a
 * WebSocketListener. The listener is called on the connection's own thread, not the main thread.
 */
public class WebSocketClient {

    public interface WebSocketListener {
        void onOpen();

        void onTextMessage(String message);

        void onBinaryMessage(byte[] bytes);

        void onClose(int code, String reason);

        void onError(Exception ex);
    }

    // Java-WebSocket puts the server's first line at the end of the reason of a refused upgrade,
    // e.g. "Invalid status code received: 401 Status line: HTTP/1.1 401 Unauthorized".
    private static final String STATUS_LINE = "Status line: ";

    private final org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI uri, WebSocketListener listener, Map<String, String> headers) {
        client = new org.java_websocket.client.WebSocketClient(uri, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onTextMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer buffer) {
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                listener.onBinaryMessage(bytes);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A refused upgrade is an error whose message is the status text, so a 401 gives
                // "Unauthorized".
                int at = reason == null ? -1 : reason.indexOf(STATUS_LINE);
                if (at >= 0) {
                    String[] status = reason.substring(at + STATUS_LINE.length()).split(" ", 3);
                    listener.onError(new IOException(status.length == 3 ? status[2] : reason));
                    return;
                }

                // A connection that never opened was already reported through onError.
                if (code != CloseFrame.NEVER_CONNECTED) {
                    listener.onClose(code, reason);
                }
            }

            @Override
            public void onError(Exception ex) {
                listener.onError(ex);
            }
        };
    }

    /**
     * Connects on a new thread and returns at once. For wss:// the socket is wrapped in TLS with
     * the platform's trust store.
     */
    public void connect() {
        client.connect();
    }

    public void send(String text) {
        client.send(text);
    }

    public void close() {
        client.close();
    }
}
