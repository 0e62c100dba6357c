/*
 * Callback shared by the admin and main screens, cast per use. accept renames a Member team and
 * marks the admin screen dirty. onResult kind 1 handles a finished download by closing its dialog
 * and opening the installer. Other kinds finish a manual update check started by RowClickListener.
 */
package app.walkie.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;
import android.widget.Toast;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.MainActivity;

import java.io.File;

public final class UpdateCallback implements TextCallback, ResultCallback {

    public final int kind;

    public final Activity activity;

    public final Object target;

    public UpdateCallback(Activity activity, Object target, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public void accept(String name) {
        AdminActivity adminActivity = (AdminActivity) this.activity;
        ((Member) this.target).name = name;
        adminActivity.markDirty();
    }

    @Override
    public void onResult(Object result, String error) {
        switch (this.kind) {
            case 1:
                File file = (File) result;
                MainActivity mainActivity = (MainActivity) activity;
                // pendingDownload is cleared and the dialog is dismissed whether the download
                // succeeded or failed.
                mainActivity.pendingDownload = null;
                ((AlertDialog) target).dismiss();
                if (error != null) {
                    new AlertDialog.Builder(mainActivity, 2131361793).setTitle("Update didn't download").setMessage(error).setPositiveButton("OK", null).show();
                    return;
                }
                try {
                    // A RuntimeException from building the intent or starting the installer is
                    // shown as a toast with its message.
                    mainActivity.startActivity(Updater.installIntent(mainActivity, file));
                    return;
                } catch (RuntimeException e) {
                    Toast.makeText(mainActivity, "Couldn't open the installer: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
            default:
                UpdateInfo update = (UpdateInfo) result;
                MainActivity mainActivity2 = (MainActivity) activity;
                ((TextView) target).setText("Check for updates");
                // An error is checked first. A null update with no error means nothing newer is
                // stored, so the latest-version toast is shown.
                if (error != null) {
                    Toast.makeText(mainActivity2, error, Toast.LENGTH_LONG).show();
                } else if (update == null) {
                    Toast.makeText(mainActivity2, "You have the latest version (2.8)", Toast.LENGTH_LONG).show();
                } else {
                    mainActivity2.showUpdateDialog();
                }
                // The screen is refreshed in every outcome, after the toast or update dialog.
                mainActivity2.refreshScreen();
                return;
        }
    }
}
