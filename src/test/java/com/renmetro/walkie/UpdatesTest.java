package com.renmetro.walkie;

import static com.renmetro.walkie.Clinic.click;
import static com.renmetro.walkie.Clinic.dialog;
import static com.renmetro.walkie.Clinic.menu;
import static com.renmetro.walkie.Clinic.press;
import static com.renmetro.walkie.Clinic.texts;
import static com.renmetro.walkie.Clinic.toast;
import static com.renmetro.walkie.Clinic.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import app.walkie.ui.Updater;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import okio.Okio;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    @Rule
    public final Clinic clinic = new Clinic();

    /**
     * Writes text to clinic.files/app/<name>; the server maps a request path onto that folder, so
     * the file is served at /app/<name>, and once it is deleted the same path gets a 404.
     */
    private void publish(String name, String text) throws IOException {
        File file = new File(clinic.files, "app/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    /**
     * Opens the menu, picks entry 2 and returns the root view of the dialog that appears, so later
     * clicks and text searches stay inside the settings dialog.
     */
    private static View settings(MainActivity activity) {
        click(activity, "Menu");
        menu(2);
        return dialog().getWindow().getDecorView();
    }

    @Test
    public void settingsAreSavedOnDoneOnlyAndAskForTheBatteryExemption() {
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        View settings = settings(activity);
        // The dialog shows the server address that login used and the app's own version, 2.8.
        assertTrue(texts(settings).contains("Server: " + clinic.server.url() + "\nVersion 2.8"));
        click(settings, "Hold the volume-down key");
        // Cancelling throws away the toggled volume-key switch; only the positive button (Done)
        // stores it, as the end of this test shows.
        dialog().cancel();
        assertFalse(clinic.prefs().getBoolean("volkey", false));

        settings = settings(activity);
        click(settings, "Hold the volume-down key");
        click(settings, "Keep working when the screen is off");
        // Without the exemption, the option opens the system request screen; once the shadow power
        // manager reports the app as exempt, the same tap only shows a toast.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        click(settings, "Keep working when the screen is off");
        assertTrue(toast().contains("already keeps working"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(clinic.prefs().getBoolean("volkey", false));
    }

    private void check(View settings, String toast) {
        // Clearing old toasts first stops an earlier toast with the same text from ending the wait
        // early; the label must read "Checking…" while the check runs and go back to "Check for
        // updates" afterwards.
        ShadowToast.reset();
        click(settings, "Check for updates");
        assertTrue(texts(settings).contains("Checking…"));
        until(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(settings).contains("Check for updates"));
    }

    @Test
    public void checksForUpdates() throws Exception {
        // versionCode 29 is above the installed 2.8 build, so login alone must bring up the
        // "Update available" banner.
        publish("version.json", "{\"versionCode\": 29, \"versionName\": \"2.9\"}");
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        until(() -> texts(activity).contains("Update available"));
        // After a newer file is published and the app reopened, the stored update must still be
        // 2.9, so no new check is expected this soon; the sleep and the empty wait give any such
        // check time to finish before the assertion.
        publish("version.json", "{\"versionCode\": 30, \"versionName\": \"3.0\"}");
        clinic.open();
        Thread.sleep(300);
        until(() -> true);
        assertEquals("2.9", Updater.storedUpdate(activity).versionName);

        View settings = settings(activity);
        // Each check maps a server answer to a toast: versionCode 28 matches the installed version
        // and clears the banner, a versionCode that is not a number is reported as a bad file, and
        // a 404 counts as no update and removes the stored one.
        publish("version.json", "{\"versionCode\": 28, \"versionName\": \"2.8\"}");
        check(settings, "You have the latest version (2.8)");
        assertFalse(texts(activity).contains("Update available"));
        publish("version.json", "{\"versionCode\": \"soon\"}");
        check(settings, "The server's version file looks wrong");
        new File(clinic.files, "app/version.json").delete();
        check(settings, "You have the latest version (2.8)");
        assertFalse(clinic.prefs().contains("update"));

        // Port 1 on the loopback address normally refuses connections, which must give the
        // unreachable toast.
        clinic.prefs().edit().putString("server", "http://127.0.0.1:1").apply();
        check(settings, "Couldn't reach the clinic server");

        clinic.prefs().edit().putString("server", clinic.server.url()).apply();
        // With install permission already granted, a found update must open the "Version 2.9 is
        // ready" dialog.
        publish("version.json", "{\"versionCode\": 29, \"versionName\": \"2.9\"}");
        shadowOf(clinic.app.getPackageManager()).setCanRequestPackageInstalls(true);
        click(settings, "Check for updates");
        until(() -> "Version 2.9 is ready".equals(shadowOf(dialog()).getTitle().toString()));
    }

    @Test
    public void asksToInstallDownloadsAndStartsTheInstaller() throws IOException {
        publish("version.json", "{\"versionCode\": 29, \"versionName\": \"2.9\"}");
        publish("harbor-walkie.apk", "the new app");
        // Without permission to install packages, accepting the update first sends the user to the
        // unknown-sources settings page; after that permission is granted, resuming the activity
        // must reopen the ready dialog.
        shadowOf(clinic.app.getPackageManager()).setCanRequestPackageInstalls(false);
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        until(() -> texts(activity).contains("Update available"));
        click(activity, "Update available");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        clinic.controller.pause().resume();
        assertEquals("Version 2.9 is ready", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        // The download runs in the background, so the test waits for the installer intent; it must
        // point at the update content provider, grant read access and serve exactly the bytes
        // published as the APK.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://com.renmetro.walkie.update/harbor-walkie.apk", installer.getDataString());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("the new app", Okio.buffer(Okio.source(
                activity.getContentResolver().openInputStream(installer.getData()))).readUtf8());
        // pendingDownload must be cleared once the installer has been started.
        assertNull(activity.pendingDownload);
    }

    @Test
    public void aDownloadCanBeCancelled() throws IOException {
        shadowOf(clinic.app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Stores a 2.9 update marked as checked just now, so the update dialog has something to
        // offer without the app checking first.
        clinic.prefs().edit().putString("update", "{\"versionCode\": 29, \"versionName\": \"2.9\"}")
                .putLong("updateChecked", System.currentTimeMillis()).apply();
        MainActivity activity = clinic.login(clinic.server.managerInvite);
        // The socket listens but never accepts: the connection completes into its backlog of 1,
        // yet no response ever comes, so the download hangs until it is cancelled.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            clinic.prefs().edit().putString("server", "http://127.0.0.1:" + silent.getLocalPort()).apply();
            activity.showUpdateDialog();
            press(AlertDialog.BUTTON_POSITIVE);
            assertEquals("Downloading the update…", shadowOf(dialog()).getTitle().toString());
            // The downloading dialog's negative button cancels the download; the app must then
            // show the failure dialog with a non-empty message and clear pendingDownload.
            press(AlertDialog.BUTTON_NEGATIVE);
            until(() -> "Update didn't download".equals(shadowOf(dialog()).getTitle().toString()));
            assertFalse(shadowOf(dialog()).getMessage().toString().isEmpty());
            assertNull(activity.pendingDownload);
        }
    }
}
