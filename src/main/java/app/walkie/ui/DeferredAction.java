/*
 * Runnable for follow-up work, cast per kind. Kinds 0 and 1 act on an AdminActivity: they open the
 * staff dialog for a person or send a cancel-invite request. Kind 2 handles a socket closing by
 * scheduling a reconnect with backoff, and other kinds handle a socket opening by resetting that
 * backoff. Both socket kinds first check that the event's socket is still the connection's current
 * one, so events from a replaced socket are ignored.
 */
package app.walkie.ui;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.WalkieService;

import org.json.JSONObject;

import socket.SocketListener;

public final class DeferredAction implements Runnable {

    public final int kind;

    public final Object first;

    public final Object second;

    public DeferredAction(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((AdminActivity) this.first).showStaffDialog((JSONObject) this.second);
                return;
            case 1:
                WalkieService walkieService = ((AdminActivity) this.first).service;
                if (walkieService != null) {
                    // second holds the invite id. Without a bound service the cancel is dropped.
                    walkieService.sendJson(WalkieService.jsonOf("t", "admin_cancel_invite", "id", (String) this.second));
                    return;
                }
                return;
            case 2:
                SocketConnection socketConnection = (SocketConnection) this.first;
                okhttp3.WebSocket socket = (okhttp3.WebSocket) this.second;
                // The reconnect is scheduled only for the current socket of a connection still
                // marked active. DialogRunnable kind 1 clears active on failure, which stops this
                // path.
                if (socketConnection.socket == socket && socketConnection.active) {
                    socketConnection.socket = null;
                    socketConnection.setState(1, null);
                    // Reconnect delay doubles from 500 ms, capped at 10 s.
                    long delay = Math.min(10000, 500 << Math.min(socketConnection.retryCount, 5));
                    // retryCount is read before this increment. The first reconnect waits 500 ms
                    // and the fourth waits 4000 ms. From count 5 on, 500<<5 = 16000 is capped to
                    // 10000, and capping the shift keeps large counts from overflowing.
                    socketConnection.retryCount++;
                    socketConnection.handler.postDelayed(socketConnection.reconnectTask, delay);
                    return;
                }
                return;
            default:
                SocketListener listener = (SocketListener) this.first;
                okhttp3.WebSocket[] sockets = (okhttp3.WebSocket[]) this.second;
                if (listener.connection.socket == sockets[0]) {
                    SocketConnection socketConnection2 = listener.connection;
                    // A successful open resets the backoff, so the next drop waits 500 ms again.
                    socketConnection2.retryCount = 0;
                    socketConnection2.setState(2, null);
                    return;
                }
                return;
        }
    }
}
