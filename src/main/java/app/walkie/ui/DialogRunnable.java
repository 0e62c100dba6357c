/*
 * Runnable for three follow-ups chosen by kind. Kind 0, built by the three-argument constructor,
 * asks the admin to confirm removing a person. Kind 1 marks a SocketConnection inactive with a
 * reason when its current socket fails. Any other kind delivers an update-check result to a
 * ResultCallback, as posted by BackgroundTask with kind 2.
 */
package app.walkie.ui;

import android.app.AlertDialog;
import android.content.Context;

import com.renmetro.walkie.AdminActivity;

import socket.SocketListener;

public final class DialogRunnable implements Runnable {

    public final int kind;

    public final Object first;

    public final Object second;

    public final String text;

    public DialogRunnable(int kind, Object first, Object second, String text) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.text = text;
    }

    /**
     * text is the person's display name, used in the title. id is handed to ActionClickListener2
     * with mode 0 when Remove is tapped.
     */
    public DialogRunnable(AdminActivity activity, String text, String id) {
        this.kind = 0;
        this.first = activity;
        this.text = text;
        this.second = id;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdminActivity adminActivity = (AdminActivity) this.first;
                // Removal happens only on Remove. Cancel has no listener, so it only closes the
                // dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(adminActivity, 2131361793).setTitle("Remove " + this.text + "?").setMessage("Their phone is signed out at once and can't log in again unless you invite them.").setPositiveButton("Remove", new ActionClickListener2(adminActivity, this.second, 0));
                builder.setNegativeButton("Cancel", null).show();
                return;
            case 1:
                SocketListener listener = (SocketListener) this.first;
                okhttp3.WebSocket socket = ((okhttp3.WebSocket[]) this.second)[0];
                String reason = this.text;
                // A failure from a socket that is no longer the current one is ignored.
                if (listener.connection.socket == socket) {
                    SocketConnection socketConnection = listener.connection;
                    // active is cleared before the state change, so DeferredAction kind 2 won't
                    // schedule a reconnect for this connection.
                    socketConnection.active = false;
                    socketConnection.setState(3, reason);
                    return;
                }
                return;
            default:
                ResultCallback resultCallback = (ResultCallback) this.first;
                if (resultCallback != null) {
                    // The callback gets the update read back from preferences, not the response
                    // body. After a 404 removed it, the result is null with no error.
                    resultCallback.onResult(Updater.storedUpdate((Context) this.second), this.text);
                    return;
                }
                return;
        }
    }
}
