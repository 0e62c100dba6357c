package app.walkie.ui;

import android.os.Handler;
import android.os.Looper;

import com.renmetro.walkie.WalkieService;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.json.JSONObject;

import socket.SocketListener;

/** The service's WebSocket to the clinic server: opens it, reconnects after drops, sends frames. */
public final class SocketConnection {

    public final WalkieService service;

    public final Handler handler = new Handler(Looper.getMainLooper());

    /** Reconnects; posted with the backoff after a drop. */
    public final Runnable reconnectTask = this::connect;

    public volatile WebSocket socket;

    public volatile boolean open;

    public boolean active;

    public int retryCount;

    public SocketConnection(WalkieService service) {
        this.service = service;
    }

    public void start() {
        active = true;
        retryCount = 0;
        connect();
    }

    public void connect() {
        handler.removeCallbacks(reconnectTask);
        WebSocket old = socket;
        socket = null;
        open = false;
        if (old != null) {
            old.cancel();
        }
        if (!active) {
            return;
        }
        WebSocket[] sockets = new WebSocket[1];
        Request request = new Request.Builder().url(Ui.serverUrl(service) + "/ws").build();
        sockets[0] = Updater.httpClient.newWebSocket(request, new SocketListener(this, sockets));
        socket = sockets[0];
    }

    /** Reconnects at once when the connection waits for its backoff. */
    public void reconnectNow() {
        if (active && socket == null) {
            retryCount = 0;
            connect();
        }
    }

    public void stop() {
        active = false;
        open = false;
        handler.removeCallbacks(reconnectTask);
        WebSocket old = socket;
        socket = null;
        if (old != null) {
            old.close(1000, null);
        }
    }

    /** 1 dropped, 2 open, 3 closed by the server with a reason. */
    public void setState(int state, String reason) {
        open = state == 2;
        service.onSocketState(state, reason);
    }

    public boolean sendJson(JSONObject json) {
        WebSocket current = socket;
        return open && current != null && current.send(json.toString());
    }

    public boolean sendBinary(byte[] frame) {
        WebSocket current = socket;
        return open && current != null && current.send(ByteString.of(frame));
    }
}
