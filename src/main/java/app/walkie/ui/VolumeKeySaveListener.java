/*
 * Saves the settings dialog's volume-key checkbox to the "volkey" preference when Done is pressed,
 * then redraws the screen; the button index is not used.
 */
package app.walkie.ui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import com.renmetro.walkie.MainActivity;

public final class VolumeKeySaveListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final SharedPreferences prefs;
    public final CheckBox volumeKeyBox;

    public VolumeKeySaveListener(MainActivity activity, SharedPreferences prefs, CheckBox volumeKeyBox) {
        this.activity = activity;
        this.prefs = prefs;
        this.volumeKeyBox = volumeKeyBox;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // apply writes to disk in the background, but the new value is visible to readers of these
        // preferences at once.
        prefs.edit().putBoolean("volkey", volumeKeyBox.isChecked()).apply();
        activity.refreshScreen();
    }
}
