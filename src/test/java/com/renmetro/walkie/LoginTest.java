/*
 * Covers getting the app onto a clinic account and off it again: pasted and scanned invite links,
 * the server-address dialog, refused invites, reconnecting after the socket drops, logging out and
 * turning the app off. Each test starts from the Clinic rule's fresh server and prefs and checks
 * the screen text, the saved preferences and the service's fields.
 */
package com.renmetro.walkie;

import static com.renmetro.walkie.Clinic.click;
import static com.renmetro.walkie.Clinic.menu;
import static com.renmetro.walkie.Clinic.press;
import static com.renmetro.walkie.Clinic.texts;
import static com.renmetro.walkie.Clinic.toast;
import static com.renmetro.walkie.Clinic.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import app.walkie.ui.WalkieNetworkCallback;

import clinic.ClinicServer;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Rule
    public final Clinic clinic = new Clinic();

    @Test
    public void pastedInviteLogsInAndABadLinkIsRefused() {
        MainActivity activity = clinic.open();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // A clipboard that holds no link leaves the paste dialog's field empty.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "not a link"));
        click(activity, "Paste the invite link");
        EditText field = Clinic.field();
        assertEquals("", field.getText().toString());
        field.setText("https://example.com/x");
        press(AlertDialog.BUTTON_POSITIVE);
        // A link that is not an invite is refused, and no invite is saved.
        assertTrue(toast().startsWith("That isn't an invite link"));
        assertFalse(clinic.prefs().contains("invite"));

        clipboard.setPrimaryClip(ClipData.newPlainText("", ClinicServer.link(clinic.server.managerInvite)));
        click(activity, "Paste the invite link");
        // With a real invite link on the clipboard the field is filled from it, so pressing OK
        // alone logs in.
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> texts(activity).contains("Channel: Front desk"));
        assertTrue(texts(activity).startsWith("Manager\n"));
        assertTrue(clinic.prefs().getBoolean("loggedIn", false));
        assertNotNull(clinic.prefs().getString("key", null));
        // After login the saved key stays and the invite entry is gone.
        assertFalse(clinic.prefs().contains("invite"));
        // Notification 1 mirrors the channel shown on screen.
        Notification notification = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Team Radio: Ready", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Channel: Front desk", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void scanFallsBackAndSettingUpCanBeCancelled() {
        MainActivity activity = clinic.open();
        click(activity, "Scan the invite QR code");
        // With no scanner available the button falls back to a toast.
        assertTrue(toast().startsWith("The scanner didn't open on this phone."));

        activity.handleIncomingLink(ClinicServer.link(clinic.server.managerInvite));
        // Cancel while setting up stops the connection and leaves no login or invite saved.
        click(activity, "Cancel");
        until(() -> !clinic.service.connection.active);
        assertFalse(clinic.prefs().contains("invite"));
        assertFalse(clinic.prefs().getBoolean("loggedIn", false));
        assertTrue(texts(activity).contains("Scan the invite QR code"));
    }

    @Test
    public void scanWithPlayServicesLogsIn() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing a package under that name is still not enough: the first scan shows the same
        // toast.
        playServices.versionCode = 221500000;
        MainActivity activity = clinic.open();
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        click(activity, "Scan the invite QR code");
        assertTrue(toast().startsWith("The scanner didn't open"));
        q0.c_2.inView = ClinicServer.link(clinic.server.managerInvite);
        click(activity, "Scan the invite QR code");
        until(() -> texts(activity).contains("Channel: Front desk"));
        // Cleared because the field is static and would otherwise carry into later tests.
        q0.c_2.inView = null;
    }

    @Test
    public void serverDialogSavesAndForgetsTheHost() {
        MainActivity activity = clinic.open();
        // A saved update entry must go when the server address changes.
        clinic.prefs().edit().putString("update", "{}").apply();
        click(activity, "Clinic server: ");
        EditText field = Clinic.field();
        assertEquals(clinic.server.url(), field.getText().toString());
        // Surrounding spaces are trimmed before saving.
        field.setText(" clinic.example ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("clinic.example", clinic.prefs().getString("server", null));
        assertFalse(clinic.prefs().contains("update"));
        assertTrue(texts(activity).contains("Clinic server: clinic.example"));

        click(activity, "Clinic server: ");
        Clinic.field().setText("  ");
        press(AlertDialog.BUTTON_POSITIVE);
        // A blank entry saves a fixed host, the same one the label shows once the setting is
        // forgotten.
        assertEquals("voice.example", clinic.prefs().getString("server", null));

        click(activity, "Clinic server: ");
        // The neutral button removes the setting altogether.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(clinic.prefs().contains("server"));
        assertTrue(texts(activity).contains("Clinic server: voice.example"));
    }

    @Test
    public void refusedInviteShowsTheReason() {
        MainActivity activity = clinic.open();
        // The server refuses this token; its reason is shown and nothing is saved or left
        // connected.
        activity.handleIncomingLink(ClinicServer.link("used-up"));
        until(() -> texts(activity).contains("This invite has been used or cancelled."));
        assertFalse(clinic.prefs().getBoolean("loggedIn", false));
        assertFalse(clinic.prefs().contains("invite"));
        assertFalse(clinic.service.connection.active);
    }

    @Test
    public void laterStartSaysHelloAndDropsReconnect() {
        clinic.login(clinic.server.managerInvite).finish();
        // A fresh screen after shutdown reconnects from the saved login alone, without any invite.
        clinic.service.shutdown();
        MainActivity activity = clinic.open();
        until(() -> clinic.service.alive && texts(activity).contains("Channel: Front desk"));

        clinic.service.connection.socket.cancel();
        // The talk button's state number follows the service's after the drop.
        until(() -> clinic.service.state == 4);
        assertEquals(4, activity.pttButton.state);
        // Advancing the main looper's clock by 500 ms runs its delayed tasks, after which the
        // service comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        until(() -> clinic.service.alive);

        clinic.service.connection.socket.cancel();
        until(() -> clinic.service.state == 4);
        // Here the reconnect comes from the network callback reporting a network, not from the
        // clock.
        new WalkieNetworkCallback(clinic.service).onAvailable(null);
        until(() -> clinic.service.alive);

        clinic.service.connection.socket.cancel();
        // After this drop the screen offers a reconnect button, and tapping it brings the service
        // back.
        until(() -> texts(activity).contains("Offline: reconnect"));
        click(activity, "Offline: reconnect");
        until(() -> clinic.service.alive);
    }

    @Test
    public void logOutShowsTheInviteScreen() {
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        // A second phone sends the logged-in phone a message and the admin data is requested, so
        // logging out has both to clear.
        clinic.phone(clinic.server.invite("Nina", "t2", false)).send(ClinicServer.json("t", "msg", "id", "m1", "to", clinic.service.myId, "text", "Room 4"));
        clinic.service.sendJson(ClinicServer.json("t", "admin"));
        until(() -> clinic.service.adminData != null && texts(activity).contains("From Nina: Room 4"));
        click(activity, "Menu");
        // Item 4 of the menu is log out, which asks for confirmation.
        menu(4);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(clinic.prefs().getBoolean("loggedIn", false));
        assertNull(clinic.prefs().getString("key", null));
        assertFalse(clinic.service.connection.active);
        assertTrue(texts(activity).contains("Scan the invite QR code"));
        // Logout empties the message store and drops admin data as well as the saved key.
        assertTrue(clinic.service.messageStore.isEmpty());
        assertNull(clinic.service.adminData);
    }

    @Test
    public void turnOffStopsTheServiceAndClosesTheScreen() {
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        click(activity, "Menu");
        assertNotNull(org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(1));
        // Item 3 turns the app off: the service stops and the screen finishes, but the login stays
        // saved.
        menu(3);
        assertFalse(clinic.service.alive);
        assertFalse(clinic.service.connection.active);
        assertTrue(activity.isFinishing());
        assertTrue(clinic.prefs().getBoolean("loggedIn", false));
    }
}
