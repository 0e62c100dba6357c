package app.walkie.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.renmetro.walkie.MainActivity;

/**
 * Dialog button handler whose behaviour is chosen by action: 0 confirms, 1 opens install
 * permission, 2 cancels download, 3 resets server, anything else logs out.
 */
public final class ActionClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final MainActivity activity;

    public ActionClickListener(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.action) {
            case 0:
                final MainActivity activity = this.activity;
                activity.confirmPrompt();
                return;
            case 1: /* Allow this phone to install downloaded app updates */
                final MainActivity activity2 = this.activity;
                // Set before leaving for system settings so the activity can tell, on return, that
                // it was waiting for this permission.
                activity2.awaitingInstallPermission = true;
                activity2.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity2.getPackageName())));
                return;
            case 2: /* Cancel the running download, if any */
                final MainActivity activity3 = this.activity;
                // Pressing cancel with no download running does nothing.
                if (activity3.downloadCall != null) {
                    activity3.downloadCall.cancel();
                    return;
                }
                return;
            case 3: /* Forget the custom server and check for updates again */
                final MainActivity activity4 = this.activity;
                SharedPreferences prefs = activity4.getSharedPreferences("walkie",
                        Context.MODE_PRIVATE);
                // Dropping update and updateChecked together forces the following check to run
                // fresh against the default server.
                prefs.edit().remove("server").remove("update")
                        .remove("updateChecked").apply();
                Updater.checkForUpdates(activity4, true,
                        new ScannerResultHandler(activity4, 3));
                activity4.refreshScreen();
                return;
            default: /* Log out */
                final MainActivity activity5 = this.activity;
                // The service path is preferred since it owns the live session; the direct
                // preference edit only covers the no-service case.
                if (activity5.walkieService != null) {
                    activity5.walkieService.logout();
                } else { /* Without a running service, clear the saved login directly */
                    activity5.getSharedPreferences("walkie", Context.MODE_PRIVATE).edit()
                            .putBoolean("loggedIn", false)
                            .remove("key").remove("code").apply();
                }
                // Runs in both branches so the screen reflects the logged-out state.
                activity5.refreshScreen();
                return;
        }
    }
}
