/*
 * Runs when the staff dialog appears and replaces its positive button's click handler with a
 * SaveInviteClickListener. That listener is built from the same dialog, name field, team radio
 * group, team id list, person JSON and new-or-existing flag. getButton returns the button only
 * once the dialog has been shown, which is why this is done in onShow rather than before show.
 */
package app.walkie.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.renmetro.walkie.AdminActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class DialogShowListener implements DialogInterface.OnShowListener {

    public final AdminActivity activity;

    public final AlertDialog dialog;

    public final EditText nameInput;

    public final RadioGroup teamGroup;

    public final ArrayList teams;

    public final boolean isNew;

    public final JSONObject json;

    public DialogShowListener(AlertDialog alertDialog, EditText editText, RadioGroup radioGroup, AdminActivity adminActivity, ArrayList teams, JSONObject json, boolean isNew) {
        this.activity = adminActivity;
        this.dialog = alertDialog;
        this.nameInput = editText;
        this.teamGroup = radioGroup;
        this.teams = teams;
        this.isNew = isNew;
        this.json = json;
    }

    @Override
    public final void onShow(DialogInterface dialogInterface) {
        // Replace the positive button's handler so the dialog stays open on invalid input.
        View button = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Every field is passed on unchanged. The teams list must line up with the radio buttons
        // by position.
        button.setOnClickListener(new SaveInviteClickListener(this.dialog, this.nameInput, this.teamGroup, this.activity, this.teams, this.json, this.isNew));
    }
}
