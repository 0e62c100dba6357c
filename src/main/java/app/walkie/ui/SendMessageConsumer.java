/*
 * Sends a typed message to a peer when the compose dialog submits text and a note. It refreshes
 * the peer from the bound service, records an outgoing Message in the service's store, sends it as
 * JSON, notifies listeners, shows a toast and closes the dialog through the shared holder array.
 */
package app.walkie.ui;

import android.app.AlertDialog;
import android.widget.Toast;

import com.renmetro.walkie.MainActivity;
import com.renmetro.walkie.WalkieService;

import java.util.UUID;
import java.util.function.BiConsumer;

public final class SendMessageConsumer implements BiConsumer {
    public final MainActivity activity;
    public final Peer peer;
    /**
     * One-element holder that must contain the dialog before accept runs, since a successful send
     * dismisses dialogHolder[0].
     */
    public final AlertDialog[] dialogHolder;

    public SendMessageConsumer(MainActivity activity, Peer peer, AlertDialog[] dialogHolder) {
        this.activity = activity;
        this.peer = peer;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void accept(Object text, Object note) {
        // Both arguments must be strings or the casts throw.
        String text2 = (String) text;
        String note2 = (String) note;
        Peer freshPeer;
        if (activity.walkieService != null) {
            freshPeer = activity.walkieService.findUser(peer.id);
        } else {
            freshPeer = null;
        }
        // With no bound service nothing is sent and the dialog stays open with what was typed.
        WalkieService service = activity.walkieService;
        if (service == null) {
            Toast.makeText(activity, "Not connected yet. Wait a moment or tap Reconnect.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (freshPeer == null) {
            // A peer the service no longer knows falls back to the one captured when the dialog
            // opened.
            freshPeer = peer;
        }
        Message message = new Message();
        // First 18 characters of a UUID, e.g. "123e4567-e89b-12d3" from
        // "123e4567-e89b-12d3-a456-426614174000".
        message.id = UUID.randomUUID().toString().substring(0, 18);
        message.outgoing = true;
        message.toId = freshPeer.id;
        message.toName = freshPeer.name;
        message.group = freshPeer.group;
        message.text = text2;
        message.note = note2 == null ? "" : note2.trim();
        message.timestamp = System.currentTimeMillis() / 1000L;
        message.status = "sending";
        // Stored with status "sending" before the JSON goes out.
        service.messageStore.add(message);
        service.sendJson(WalkieService.jsonOf("t", "msg", "id", message.id, "to", freshPeer.id,
                "text", text2, "note", message.note));
        service.notifyListeners();
        // The toast uses the refreshed peer's online flag and name.
        Toast.makeText(activity, freshPeer.online
                ? "Sent to " + freshPeer.name
                : freshPeer.name + " gets it when they're back online",
                Toast.LENGTH_SHORT).show();
        this.dialogHolder[0].dismiss();
    }
}
