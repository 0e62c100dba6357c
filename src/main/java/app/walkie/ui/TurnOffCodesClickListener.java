/*
 * Asks for confirmation before turning off team codes, with a message that depends on how many
 * phones still use one. Confirming runs AdminDialogClickListener kind 1, which sends
 * admin_codes_off.
 */
package app.walkie.ui;

import android.app.AlertDialog;
import android.view.View;

import com.renmetro.walkie.AdminActivity;

import util.TextAppender;

public final class TurnOffCodesClickListener implements View.OnClickListener {

    public final AdminActivity activity;

    public final int phoneCount;

    public TurnOffCodesClickListener(AdminActivity adminActivity, int phoneCount) {
        this.activity = adminActivity;
        this.phoneCount = phoneCount;
    }

    @Override
    public final void onClick(View view) {
        // A count of 0 gives the deletion message, 1 gives "1 phone still using a code…", and 3
        // gives "3 phones still using a code…".
        new AlertDialog.Builder(this.activity, 2131361793).setTitle("Turn off team codes?").setMessage(this.phoneCount == 0 ? "Nobody is using them. They'll be deleted." : TextAppender.concat(new StringBuilder().append(this.phoneCount), this.phoneCount == 1 ? " phone" : " phones", " still using a code will be signed out. To come back they need a personal invite from you (Staff → tap the person → New invite).")).setPositiveButton("Turn off", new AdminDialogClickListener(1, this.activity)).setNegativeButton("Cancel", null).show();
    }
}
