/*
 * Handles the admin screen's buttons, with kind picking the action on the AdminActivity target:
 * share the download link, go back, save settings, open an empty staff dialog or add a team. Any
 * other kind runs target as a Runnable. Save turns activity.teams and the quick message and reply
 * texts into one admin_save request and hands it to the service's connection. It sets the
 * activity's saving flag, which makes later save taps do nothing while it stays set.
 */
package app.walkie.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.renmetro.walkie.AdminActivity;
import com.renmetro.walkie.MainActivity;
import com.renmetro.walkie.WalkieService;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AdminMenuClickListener implements View.OnClickListener {

    public final int kind;

    public final Object target;

    public AdminMenuClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Context context = (AdminActivity) this.target;
                // The link is the configured server URL plus a fixed path, sent as plain text
                // through the system chooser.
                String link = Ui.serverUrl(context) + "/app/harbor-walkie.apk";
                context.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Please update Harbor Link: open this link on your phone, download and tap Install. You stay logged in.\n\n" + link), "Share the download link"));
                return;
            case 1:
                ((AdminActivity) this.target).onBackPressed();
                return;
            case 2:
                AdminActivity adminActivity = (AdminActivity) this.target;
                // Save does nothing when no service is bound or a save is already in progress.
                if (adminActivity.service != null && !adminActivity.saving) {
                    // An unchanged screen shows a toast and sends nothing, so repeated taps don't
                    // resend the same data.
                    if (!adminActivity.dirty) {
                        Toast.makeText(adminActivity, "Nothing has changed", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray categories = new JSONArray();
                    JSONObject quick = new JSONObject();
                    try {
                        Iterator it = adminActivity.teams.iterator();
                        while (it.hasNext()) {
                            Member team = (Member) it.next();
                            // Names are trimmed before sending. Teams added by kind 4 go out with
                            // an empty id.
                            categories.put(new JSONObject().put("id", team.id).put("name", team.name.trim()).put("color", team.color));
                        }
                        // Each quick-text field is turned into a JSON list by
                        // AdminActivity.splitLines.
                        quick.put("messages", AdminActivity.splitLines(adminActivity.quickMessages)).put("replies", AdminActivity.splitLines(adminActivity.quickReplies));
                    } catch (JSONException ignored) {
                    }
                    // saving is set before the send and is not cleared here on either outcome.
                    adminActivity.saving = true;
                    adminActivity.statusText.setVisibility(View.GONE);
                    adminActivity.saveButton.setText("Saving…");
                    WalkieService walkieService = adminActivity.service;
                    // Clearing lastError first means an error from an earlier attempt is not shown
                    // for this one.
                    walkieService.lastError = null;
                    JSONObject request = WalkieService.jsonOf("t", "admin_save");
                    try {
                        request.put("categories", categories).put("quick", quick);
                    } catch (JSONException ignored) {
                    }
                    // A false return means the request was not sent. The error is stored and the
                    // notifications are refreshed so the failure becomes visible.
                    if (!walkieService.connection.sendJson(request)) {
                        walkieService.lastError = "Not connected. Try again in a moment.";
                        walkieService.refreshNotifications();
                        return;
                    }
                    return;
                }
                return;
            case 3:
                ((AdminActivity) this.target).showStaffDialog(null);
                return;
            case 4:
                AdminActivity adminActivity2 = (AdminActivity) this.target;
                Member member = new Member();
                member.id = "";
                member.name = "";
                String[] palette = Ui.PALETTE;
                ArrayList<Member> teams = adminActivity2.teams;
                // The color is picked round robin over eight palette entries. With 3 teams the new
                // one gets PALETTE[3], and with 9 teams it gets PALETTE[1]. PALETTE must have at
                // least 8 entries.
                member.color = palette[teams.size() % 8];
                teams.add(member);
                // Marking the screen dirty lets the next save through, and the rebuild draws the
                // new empty row.
                adminActivity2.markDirty();
                adminActivity2.rebuildContent();
                return;
            default:
                ((Runnable) this.target).run();
                return;
        }
    }
}
