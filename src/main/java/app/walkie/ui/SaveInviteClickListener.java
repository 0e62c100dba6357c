/*
 * Checks the staff dialog before closing it. The name must be non-empty after whitespace is
 * collapsed, a team must be checked, and the admin's service must be bound. Any failed check
 * leaves the dialog open. On success, it dismisses the dialog and either creates an invite for a
 * new person or sends admin_change with the person's id, the new name and the team id.
 */
package app.walkie.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.WalkieService;

import java.util.ArrayList;

import org.json.JSONObject;

public final class SaveInviteClickListener implements View.OnClickListener {

    public final AdminActivity activity;

    public final EditText nameInput;

    public final RadioGroup teamGroup;

    public final ArrayList teams;

    public final AlertDialog dialog;

    public final boolean isNew;

    public final JSONObject json;

    public SaveInviteClickListener(AlertDialog alertDialog, EditText editText, RadioGroup radioGroup, AdminActivity adminActivity, ArrayList teams, JSONObject json, boolean isNew) {
        this.activity = adminActivity;
        this.nameInput = editText;
        this.teamGroup = radioGroup;
        this.teams = teams;
        this.dialog = alertDialog;
        this.isNew = isNew;
        this.json = json;
    }

    @Override
    public final void onClick(View view) {
        String error;
        EditText input;
        AdminActivity adminActivity = this.activity;
        // Runs of spaces, tabs or newlines become one space, so "  Night   shift " becomes "Night
        // shift".
        String name = this.nameInput.getText().toString().trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) {
            error = "Type their name";
            input = this.nameInput;
        } else {
            // If several buttons are somehow checked, the last one wins. -1 means none is checked.
            int checked = -1;
            int index = 0;
            while (index < this.teamGroup.getChildCount()) {
                if (((RadioButton) this.teamGroup.getChildAt(index)).isChecked()) {
                    checked = index;
                }
                index++;
            }
            if (checked < 0) {
                Toast.makeText(adminActivity, "Pick a team", Toast.LENGTH_SHORT).show();
                return;
            }
            // The radio position indexes teams, so the group's children and the list must match
            // one to one and in order.
            String teamId = (String) this.teams.get(checked);
            // With no bound service the dialog stays open with what was typed.
            WalkieService walkieService = adminActivity.service;
            if (walkieService == null) {
                Toast.makeText(adminActivity, "Not connected. Try again in a moment.", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog is dismissed only after every check has passed.
            this.dialog.dismiss();
            if (this.isNew) {
                adminActivity.createInvite(null, name, teamId);
                return;
            } else {
                // optString gives "" if the person JSON has no id.
                walkieService.sendJson(WalkieService.jsonOf("t", "admin_change", "id", this.json.optString("id"), "name", name, "cat", teamId));
                return;
            }
        }
        // Only the empty-name case reaches here. The error is shown on the name field.
        input.setError(error);
    }
}
