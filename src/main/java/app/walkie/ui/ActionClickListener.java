/*
 * Runs one action on the main activity when a dialog button is pressed, chosen by the action code
 * fixed at construction: confirm a prompt, open the install-permission settings, cancel a
 * download, reset the server, or log out. The pressed button index is ignored; only the action
 * code matters.
 */
package app.walkie.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import com.renmetro.walkie.MainActivity;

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
                activity.confirmPrompt();
                return;
            case 1: /* Allow this phone to install downloaded app updates */
                // The flag is raised before the settings screen is launched, so it is already set
                // by the time the user returns.
                activity.awaitingInstallPermission = true;
                activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            case 2: /* Cancel the running download, if any */
                // With no download in progress the press does nothing.
                if (activity.downloadCall != null) {
                    activity.downloadCall.cancel();
                    return;
                }
                return;
            case 3: /* Forget the custom server and check for updates again */
                SharedPreferences prefs = activity.getSharedPreferences("walkie",
                        Context.MODE_PRIVATE);
                // Clearing the update keys along with "server" means the forced check below starts
                // with no saved result.
                prefs.edit().remove("server").remove("update")
                        .remove("updateChecked").apply();
                Updater.checkForUpdates(activity, true,
                        new ScannerResultHandler(activity, 3));
                activity.refreshScreen();
                return;
            // Every code other than 0 to 3 lands here; the logout menu item uses 4.
            default: /* Log out */
                if (activity.walkieService != null) {
                    activity.walkieService.logout();
                } else { /* Without a running service, clear the saved login directly */
                    activity.getSharedPreferences("walkie", Context.MODE_PRIVATE).edit()
                            .putBoolean("loggedIn", false)
                            .remove("key").remove("code").apply();
                }
                activity.refreshScreen();
                return;
        }
    }
}
