/*
 * Handles admin dialog buttons. The target is cast to whatever the kind needs: the admin activity
 * for kinds 0 and 1, and a list of Runnables for any other kind.
 */
package app.walkie.ui;

import android.content.DialogInterface;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.WalkieService;

import java.util.ArrayList;

/* kind selects the action: 0 closes the screen, 1 turns off team codes, otherwise runs the chosen entry of a list. */
public final class AdminDialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;

    public final Object target;

    public AdminDialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                ((AdminActivity) target).finish();
                break;
            case 1:
                WalkieService walkieService = ((AdminActivity) target).service;
                // Without a bound service the turn-off request is dropped, and nothing is reported
                // to the user.
                if (walkieService != null) {
                    walkieService.sendJson(WalkieService.jsonOf("t", "admin_codes_off"));
                    return;
                }
                break;
            default:
                ((Runnable) ((ArrayList) target).get(which)).run();
                break;
        }
    }
}
