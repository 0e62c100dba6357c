/*
 * Moves each OkHttp WebSocket callback onto the connection's handler, so the service sees socket
 * events on that handler's thread rather than OkHttp's. Text and binary frames go straight to the
 * service, while open, remote close and failure are wrapped in posted action objects.
 */
package socket;

import app.walkie.ui.DeferredAction;
import app.walkie.ui.DialogRunnable;
import app.walkie.ui.SocketConnection;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/** Hands one socket's events to the main thread: open, close, failure, text and voice frames. */
public final class SocketListener extends WebSocketListener {

    public final SocketConnection connection;

    /** The socket this listener belongs to, set once it is created. */
    public final WebSocket[] sockets;

    public SocketListener(SocketConnection connection, WebSocket[] sockets) {
        this.connection = connection;
        this.sockets = sockets;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        connection.handler.post(new DeferredAction(this, sockets, 3));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        connection.handler.post(() -> connection.service.onText(text));
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Copied to an array here, while still on the socket thread, so the posted lambda holds
        // plain bytes.
        byte[] frame = bytes.toByteArray();
        connection.handler.post(() -> connection.service.onVoice(frame));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answers the peer's close at once with normal code 1000, before the handler is told.
        webSocket.close(1000, null);
        connection.handler.post(new DialogRunnable(1, this, sockets, reason));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        connection.handler.post(new DeferredAction(connection, webSocket, 2));
    }
}
