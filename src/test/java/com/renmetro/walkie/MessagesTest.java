/*
 * Tests person-to-person messages between the logged-in app and a second Phone client on the
 * Clinic server: sending a quick message with a note, replies, offline delivery, incoming messages
 * while the screen is paused, and a manager moving the phone to another team. Phone.expect reads
 * what the app sent, and Phone.send injects frames from the other side.
 */
package com.renmetro.walkie;

import static com.renmetro.walkie.Clinic.click;
import static com.renmetro.walkie.Clinic.dialog;
import static clinic.ClinicServer.json;
import static com.renmetro.walkie.Clinic.texts;
import static com.renmetro.walkie.Clinic.toast;
import static com.renmetro.walkie.Clinic.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;


import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @Rule
    public final Clinic clinic = new Clinic();

    @Test
    public void sendsAQuickMessageWithADetailAndShowsItsStatus() throws Exception {
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        Clinic.Phone nina = clinic.phone(clinic.server.invite("Nina", "t2", false));
        until(() -> texts(activity).contains("Nina  \u00b7  Nurses  \u00b7  online"));
        click(activity, "Nina");
        // Kept so that, after the quick-message click, the test can check this same dialog has
        // closed.
        AlertDialog dialog = dialog();
        Clinic.field().setText("Room 4");
        // The text typed in the field travels with the quick message as its note.
        click(dialog.getWindow().getDecorView(), "Please come to reception");
        JSONObject message = nina.expect("msg");
        assertEquals("Please come to reception", message.optString("text"));
        assertEquals("Room 4", message.optString("note"));
        assertEquals("Manager", message.optString("name"));
        assertEquals("Sent to Nina", toast());
        assertFalse(dialog.isShowing());
        // The sent row shows the text, the note and the delivered status.
        until(() -> texts(activity).contains("To Nina: Please come to reception  \u00b7  Room 4  \u00b7  delivered"));

        nina.send(json("t", "reply", "id", message.optString("id"), "text", "On my way"));
        // A reply frame carrying the message id shows as the person's answer.
        until(() -> texts(activity).contains("Nina replied \u201cOn my way\u201d"));

        click(activity, "Nina");
        Clinic.field().setText("   ");
        click(dialog().getWindow().getDecorView(), "Send what I typed");
        // Spaces alone count as empty: the field gets an error and the store still holds one
        // message.
        assertEquals("Type a message first", Clinic.field().getError().toString());
        assertEquals(1, clinic.service.messageStore.size());

        // Closing the second phone's socket marks the person offline.
        nina.socket.close(1000, null);
        until(() -> texts(activity).contains("Nina  \u00b7  Nurses  \u00b7  offline"));
        click(activity, "Nina");
        assertTrue(texts(dialog().getWindow().getDecorView()).contains("Nina is offline."));
        Clinic.field().setText("Call me");
        click(dialog().getWindow().getDecorView(), "Send what I typed");
        // To an offline person the message is accepted and left waiting.
        assertEquals("Nina gets it when they're back online", toast());
        until(() -> texts(activity).contains("To Nina: Call me  \u00b7  waiting"));

        click(activity, "Nina");
        // Simulates losing the service binding while the dialog is open; the send is refused and
        // the dialog stays up.
        activity.onServiceDisconnected(null);
        click(dialog().getWindow().getDecorView(), "Please come to reception");
        assertEquals("Not connected yet. Wait a moment or tap Reconnect.", toast());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void receivesAMessageAndRepliesToTheSender() {
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        Clinic.Phone nina = clinic.phone(clinic.server.invite("Nina", "t2", false));
        // Pausing the screen makes the incoming message count in the notification.
        clinic.controller.pause();
        nina.send(json("t", "msg", "id", "m1", "to", clinic.service.myId, "text", "Patient is ready", "note", "Bed 2"));
        until(() -> clinic.notificationText().contains("1 new message"));
        clinic.controller.resume();
        assertTrue(texts(activity).contains("From Nina: Patient is ready  \u00b7  Bed 2"));
        // Resuming shows the message on screen and drops the count from the notification.
        assertFalse(clinic.notificationText().contains("new message"));

        click(activity, "On my way");
        assertEquals("Replied \"On my way\"", toast());
        JSONObject reply = nina.expect("reply");
        // The reply carries the original message id and the sender's display name.
        assertEquals("m1", reply.optString("id"));
        assertEquals("Manager", reply.optString("name"));
        assertEquals("On my way", reply.optString("text"));

        activity.onServiceDisconnected(null);
        click(activity, "On my way");
        assertEquals("Not connected yet. Wait a moment or tap Reconnect.", toast());
    }

    @Test
    public void aMoveCanBeTakenOrPutOff() {
        Clinic.Phone manager = clinic.phone(clinic.server.managerInvite);
        MainActivity activity = clinic.login(clinic.server.invite("Nina", "t1", false));
        // The manager's phone sends an admin_change putting the logged-in phone in t2.
        manager.send(json("t", "admin_change", "id", clinic.service.myId, "name", "Nina", "cat", "t2"));
        until(() -> texts(activity).contains("Your manager moved you to Nurses"));
        assertTrue(clinic.notificationText().contains("Your manager moved you to Nurses"));
        click(activity, "Switch");
        until(() -> activity.pttButton.label.equals("HOLD TO TALK\nNurses"));
        // Switching gives the talk button the new team's label and colour.
        assertEquals(0xFF2F5DA8, activity.pttButton.color);
        assertNull(clinic.service.pendingChannel);

        manager.send(json("t", "admin_change", "id", clinic.service.myId, "name", "Nina", "cat", "t1"));
        until(() -> texts(activity).contains("Your manager moved you to Front desk"));
        // Not now clears the pending move, its banner and its notification text, and keeps the
        // current channel.
        click(activity, "Not now");
        assertNull(clinic.service.pendingChannel);
        assertFalse(texts(activity).contains("moved you"));
        assertFalse(clinic.notificationText().contains("moved you"));
        assertEquals("Nurses", clinic.service.channelName);
    }
}
