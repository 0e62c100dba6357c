/*
 * Drives the staff-and-teams screen end to end under Robolectric. Each test logs a phone in
 * through the Clinic rule, opens the screen from the main menu, clicks its views and dialogs, and
 * waits with until for the ClinicServer's answers to show. The admin helper must run first in each
 * test, since it starts the activity from the intent the menu fires. Assertions read the screen's
 * text, its public fields and the service's state.
 */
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdminTest {
    @Rule
    public final Clinic clinic = new Clinic();

    /** Logs in and opens Staff & teams from the menu. */
    private AdminActivity admin(String token) {
        MainActivity main = clinic.login(token);
        click(main, "Menu");
        menu(1);
        // Builds the screen from the intent the menu click started, so whatever the main screen
        // put in it is kept.
        AdminActivity admin = Robolectric.buildActivity(AdminActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Returns once either the data has loaded or the status line is visible (0 is
        // View.VISIBLE), which also covers the refusal shown to non-managers.
        until(() -> admin.data != null || admin.statusText.getVisibility() == 0);
        return admin;
    }

    private static EditText field(AdminActivity admin, String text) {
        for (int i = 0; i < admin.content.getChildCount(); i++) {
            if (admin.content.getChildAt(i) instanceof ViewGroup) {
                // Each editable row is a ViewGroup with its name field at child 1; the first test
                // clicks child 0 of the new row.
                EditText name = (EditText) ((ViewGroup) admin.content.getChildAt(i)).getChildAt(1);
                if (name.getText().toString().equals(text)) {
                    return name;
                }
            }
        }
        // The searched text becomes the failure message; an empty string finds a newly added,
        // still unnamed row.
        throw new AssertionError(text);
    }

    @Test
    public void editsTeamsAndQuickMessagesThenSaves() {
        AdminActivity admin = admin(clinic.server.managerInvite);
        click(admin, "Save");
        // Saving before any edit is refused with a toast.
        assertEquals("Nothing has changed", toast());
        click(admin, "Remove");
        press(AlertDialog.BUTTON_POSITIVE);
        click(admin, "Remove");
        // After one confirmed removal a second Remove is refused, so the screen keeps at least one
        // team.
        assertEquals("Keep at least one team", toast());
        click(admin, "Add team");
        field(admin, "").setText("Porters");
        ((ViewGroup) field(admin, "Porters").getParent()).getChildAt(0).performClick();
        // The blank line is dropped and the spaces around Lunch trimmed, giving the two quick
        // messages checked after the save.
        admin.quickMessages.setText("Bring the wheelchair\n\n  Lunch ");
        click(admin, "Save");
        // The button label changes at once, before the server answers.
        assertEquals("Saving…", admin.saveButton.getText().toString());
        until(() -> texts(admin).contains("Saved. Phones get the changes now."));
        assertFalse(admin.dirty);
        until(() -> clinic.service.pendingChannel != null);
        // After the save the service holds a pending move to Nurses.
        assertEquals("Nurses", clinic.service.pendingChannel.text);
        assertEquals(Arrays.asList("Bring the wheelchair", "Lunch"), clinic.service.quickMessages);
        assertTrue(admin.data.toString().contains("\"name\":\"Porters\",\"color\":\"#B3402A\""));

        // Dropping the socket and waiting for the service to go down makes the next save show the
        // not-connected message.
        clinic.service.connection.socket.cancel();
        until(() -> !clinic.service.alive);
        admin.quickReplies.setText("Yes");
        click(admin, "Save");
        assertTrue(texts(admin).contains("Not connected. Try again in a moment."));

        // Leaving with the unsaved quick reply asks for confirmation; the positive button finishes
        // the screen.
        click(admin, "Back");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(admin.isFinishing());
    }

    @Test
    public void newStaffGetsAnInviteAfterTheDialogsChecks() {
        AdminActivity admin = admin(clinic.server.managerInvite);
        click(admin, "New staff");
        press(AlertDialog.BUTTON_POSITIVE);
        // An empty name leaves the dialog up with an error on its field.
        assertEquals("Type their name", Clinic.field().getError().toString());
        // Leading, trailing and doubled inner spaces are expected to collapse, as the invite
        // dialog's title shows.
        Clinic.field().setText("  Ann   Lee ");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Pick a team", toast());
        // The team radio group sits beside the name field in the dialog; child 1 is the team that
        // later shows as Nurses in the staff row.
        ViewGroup teams = (ViewGroup) ((ViewGroup) Clinic.field().getParent()).getChildAt(1);
        ((RadioButton) teams.getChildAt(1)).setChecked(true);
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> "Invite for Ann Lee".equals(shadowOf(dialog()).getTitle().toString()));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("https://invites.example/i/"));
        press(AlertDialog.BUTTON_POSITIVE);
        // The share goes through a chooser, so the actual share intent is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(admin).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://invites.example/i/"));
        until(() -> texts(admin).contains("Ann Lee  \u00b7  Nurses"));
    }

    @Test
    public void editsAndRemovesAPerson() {
        // A second phone joins with an invite for the Nurses team, so the row shows it online.
        clinic.phone(clinic.server.invite("Nina", "t2", false));
        AdminActivity admin = admin(clinic.server.managerInvite);
        click(admin, "Nina");
        Clinic.field().setText("Nina Ray");
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> texts(admin).contains("Nina Ray  \u00b7  Nurses  \u00b7  online"));
        click(admin, "Nina Ray");
        // Item 0 of the person's list issues a fresh invite; item 1 asks to remove them.
        shadowOf(dialog()).clickOnItem(0);
        until(() -> "Invite for Nina Ray".equals(shadowOf(dialog()).getTitle().toString()));
        click(admin, "Nina Ray");
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Remove Nina Ray?", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> !texts(admin).contains("Nina Ray  \u00b7  Nurses  \u00b7  online"));
    }

    @Test
    public void cancelsAnInvite() {
        // Only the invite is created and no phone joins, so the row stays an open invite with a
        // Cancel button.
        clinic.server.invite("Bo", "t2", false);
        AdminActivity admin = admin(clinic.server.managerInvite);
        assertTrue(texts(admin).contains("Bo  \u00b7  Nurses"));
        click(admin, "Cancel");
        until(() -> !texts(admin).contains("Bo  \u00b7  Nurses"));
    }

    @Test
    public void turnsOffTeamCodes() {
        // One phone joins with the team code, so the screen counts one code user.
        clinic.phone(clinic.server.teamCode);
        AdminActivity admin = admin(clinic.server.managerInvite);
        assertTrue(texts(admin).contains("1 phone uses a team code."));
        click(admin, "Turn off");
        // Turning codes off first warns how many phones will be signed out.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("1 phone still using a code will be signed out."));
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> !texts(admin).contains("Team codes"));
        // After confirming, both the Team codes section and the row for the code-joined phone are
        // gone.
        assertFalse(texts(admin).contains("Front desk phone"));
    }

    @Test
    public void sharesTheDownloadLink() {
        AdminActivity admin = admin(clinic.server.managerInvite);
        click(admin, "Share the download link");
        Intent share = shadowOf(admin).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared link is the server's own address followed by the app download path.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(clinic.server.url() + "/app/harbor-walkie.apk"));
    }

    @Test
    public void showsTheRefusalToAPhoneThatIsNotAManager() {
        // An ordinary staff invite, not managerInvite, gets the refusal text and no Teams section.
        AdminActivity admin = admin(clinic.server.invite("Nina", "t1", false));
        assertEquals("Only managers can change staff and teams.", admin.statusText.getText().toString());
        assertFalse(texts(admin).contains("Teams"));
    }
}
