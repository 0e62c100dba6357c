/*
 * Dispatches popup menu choices by item id: 1 opens the admin screen, 2 builds and shows a
 * settings dialog, 3 shuts down the service and closes the activity, 4 asks for logout
 * confirmation. The settings dialog reads the "walkie" preferences and hands the same object to
 * VolumeKeySaveListener, which saves the volume-key checkbox only when Done is pressed. Every
 * branch returns true, so the menu treats each item, known or not, as handled.
 */
package app.walkie.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.MainActivity;
import com.renmetro.walkie.WalkieService;

public final class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity activity;

    public MenuClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        final int id = item.getItemId();
        if (id == 1) {
            activity.startActivity(new Intent(activity, AdminActivity.class));
            return true;
        } else if (id == 2) {
            // The same preferences object both seeds the checkbox here and is written by the Done
            // listener, so both sides use the same "volkey" key.
            final SharedPreferences prefs = activity.getSharedPreferences("walkie",
                    Context.MODE_PRIVATE);
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            final int pad = Ui.dp(activity, 22.0F);
            box.setPadding(pad, Ui.dp(activity, 8.0F), pad, 0);
            final CheckBox keyCheck = new CheckBox(activity);
            keyCheck.setText("Hold the volume-down key to talk (while the app is open)");
            keyCheck.setTextColor(activity.getColor(2130837522));
            // Unticked when "volkey" was never saved; toggling only changes the view until Done is
            // pressed.
            keyCheck.setChecked(prefs.getBoolean("volkey", false));
            box.addView(keyCheck);
            View survive = Ui.chip(activity, "Keep working when the screen is off",
                    activity.getColor(2130837532), activity.getColor(2130837531));
            survive.setOnClickListener(new MainClickHandler(activity, 3));
            box.addView(survive, Ui.marginParams(activity, 14.0F, 0.0F));
            TextView note = Ui.label(activity,
                    "On Samsung, Xiaomi, Oppo, Vivo and Realme also set Settings \u2192 "
                    + "Apps \u2192 Team Radio \u2192 Battery \u2192 Unrestricted.",
                    13.0F, 2130837530, false);
            note.setPadding(0, Ui.dp(activity, 8.0F), 0, 0);
            box.addView(note);
            /* Server address and app version */
            TextView about = Ui.label(activity, "Server: " + WalkieService.serverHost(activity)
                    + "\nVersion 2.8",
                    13.0F, 2130837530, false);
            about.setPadding(0, Ui.dp(activity, 16.0F), 0, 0);
            box.addView(about);
            /* Manual update check */
            View checkNow = Ui.chip(activity, "Check for updates", activity.getColor(2130837532),
                    activity.getColor(2130837531));
            checkNow.setOnClickListener(new RowClickListener(activity, checkNow, 4));
            box.addView(checkNow, Ui.marginParams(activity, 10.0F, 0.0F));
            new AlertDialog.Builder(activity, 2131361793)
                    .setTitle("Settings").setView(box)
                    .setPositiveButton("Done", new VolumeKeySaveListener(activity, prefs, keyCheck))
                    .show();
            return true;
        } else if (id == 3) {
            // Shutdown is skipped when no service is bound, but the activity closes either way.
            if (activity.walkieService != null) {
                activity.walkieService.shutdown();
            }
            activity.finish();
            return true;
        } else if (id == 4) {
            /* Ask before logging out. */
            new AlertDialog.Builder(activity, 2131361793)
                    .setTitle("Log out?")
                    .setMessage("You'll need a new invite from your manager to log in again.")
                    .setPositiveButton("Log out",
                            new ActionClickListener(activity, 4)
                    )
                    .setNegativeButton("Cancel", null).show();
            return true;
        } else {
            return true;
        }
    }
}
