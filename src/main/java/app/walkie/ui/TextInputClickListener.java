/*
 * Reads the dialog's text field when OK is pressed and either passes it on as a link or stores it
 * as the server host, then forces a fresh update check and redraws the screen.
 */
package app.walkie.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.renmetro.walkie.MainActivity;

/* OK pressed in a text box dialog: mode 0 hands the text to the activity,
 * any other mode saves it as the server address. */
public final class TextInputClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final EditText input;

    public TextInputClickListener(MainActivity activity, EditText input, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // The raw text is passed untrimmed.
                activity.handleIncomingLink(input.getText().toString());
                return;
            default:
                String newName = input.getText().toString().trim();
                if (newName.isEmpty()) {
                    // Blank or whitespace-only input stores "voice.example" explicitly, rather
                    // than removing the key as the reset action in ActionClickListener does.
                    newName = "voice.example";
                }
                SharedPreferences prefs = activity.getSharedPreferences("walkie",
                        Context.MODE_PRIVATE);
                // Dropping "update" and "updateChecked" discards the previous check's saved state
                // before the forced check.
                prefs.edit().putString("server", newName).remove("update")
                        .remove("updateChecked").apply();
                Updater.checkForUpdates(activity, true,
                        new ScannerResultHandler(activity, 4));
                activity.refreshScreen();
                return;
        }
    }
}
