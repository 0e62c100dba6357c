package com.renmetro.walkie;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.walkie.ui.AdminDialogClickListener;
import app.walkie.ui.AdminMenuClickListener;
import app.walkie.ui.BackgroundTask;
import app.walkie.ui.DeferredAction;
import app.walkie.ui.DialogRunnable;
import app.walkie.ui.DialogShowListener;
import app.walkie.ui.Member;
import app.walkie.ui.MultiActionClickListener;
import app.walkie.ui.RowClickListener;
import app.walkie.ui.TextCallback;
import app.walkie.ui.TurnOffCodesClickListener;
import app.walkie.ui.Ui;
import app.walkie.ui.UpdateCallback;
import app.walkie.ui.WalkieBinder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Staff & teams: the manager edits teams, quick lists, staff, invites and team codes. */
public class AdminActivity extends Activity implements ServiceConnection {

    public WalkieService service;
    public boolean saving;
    public boolean dirty;
    public final ArrayList<Member> teams = new ArrayList<>();
    public EditText quickMessages;
    public EditText quickReplies;
    public TextView statusText;
    public TextView saveButton;
    public LinearLayout content;
    /** The admin data the screen shows. */
    public JSONObject data;
    public final Runnable refresher = this::onServiceChanged;
    /** Set while the server's quick lists are put into their fields, which then stay clean. */
    public boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18f);
        root.setPadding(pad, pad, pad, 0);
        LinearLayout bar = new LinearLayout(this);
        TextView back = Ui.chip(this, "Back", getColor(2130837532), getColor(2130837531));
        back.setOnClickListener(new AdminMenuClickListener(1, this));
        bar.addView(back);
        TextView title = Ui.label(this, "Staff & teams", 20f, 2130837522, true);
        title.setPadding(Ui.dp(this, 12f), 0, 0, 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        saveButton = Ui.chip(this, "Save", getColor(2130837531), Color.WHITE);
        saveButton.setOnClickListener(new AdminMenuClickListener(2, this));
        bar.addView(saveButton);
        root.addView(bar);
        statusText = Ui.label(this, "", 14f, 2130837530, false);
        statusText.setVisibility(View.GONE);
        root.addView(statusText, Ui.marginParams(this, 8f, 0f));
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        quickMessages = linesField();
        quickReplies = linesField();
        bindService(new Intent(this, WalkieService.class), this, Context.BIND_AUTO_CREATE);
    }

    private EditText linesField() {
        EditText field = new EditText(this);
        field.setMinLines(3);
        Ui.styleInput(field);
        watch(field, text -> {
            if (!loading) {
                markDirty();
            }
        });
        return field;
    }

    private static void watch(EditText field, TextCallback callback) {
        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                callback.accept(s.toString());
            }
        });
    }

    @Override
    protected void onDestroy() {
        if (service != null) {
            service.listeners.remove(refresher);
        }
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = ((WalkieBinder) binder).walkieService;
        service.listeners.add(refresher);
        service.lastError = null;
        service.sendJson(WalkieService.jsonOf("t", "admin"));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** Shows the server's answers: saved, a new invite, a refusal, new admin data. */
    public void onServiceChanged() {
        if (service.adminSaved) {
            service.adminSaved = false;
            saving = false;
            dirty = false;
            saveButton.setText("Saved");
            showStatus("Saved. Phones get the changes now.");
        }
        if (service.invite != null) {
            showInvite(service.invite);
            service.invite = null;
        }
        if (service.lastError != null) {
            saving = false;
            saveButton.setText("Save");
            showStatus(service.lastError);
        }
        if (service.adminData != null && service.adminData != data) {
            data = service.adminData;
            if (!dirty) {
                teams.clear();
                JSONArray categories = data.optJSONArray("categories");
                for (int i = 0; categories != null && i < categories.length(); i++) {
                    JSONObject category = categories.optJSONObject(i);
                    Member team = new Member();
                    team.id = category.optString("id");
                    team.name = category.optString("name");
                    team.color = category.optString("color");
                    teams.add(team);
                }
                JSONObject quick = data.optJSONObject("quick");
                loading = true;
                quickMessages.setText(joinLines(quick == null ? null : quick.optJSONArray("messages")));
                quickReplies.setText(joinLines(quick == null ? null : quick.optJSONArray("replies")));
                loading = false;
            }
            rebuildContent();
        }
    }

    private void showStatus(String text) {
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
    }

    private static String joinLines(JSONArray items) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; items != null && i < items.length(); i++) {
            text.append(i == 0 ? "" : "\n").append(items.optString(i));
        }
        return text.toString();
    }

    /** The non-blank lines of a field, trimmed. */
    public static JSONArray splitLines(EditText field) {
        JSONArray lines = new JSONArray();
        for (String line : field.getText().toString().split("\n")) {
            if (!line.trim().isEmpty()) {
                lines.put(line.trim());
            }
        }
        return lines;
    }

    public void markDirty() {
        dirty = true;
        saveButton.setText("Save");
        statusText.setVisibility(View.GONE);
    }

    private TextView section(String text) {
        TextView label = Ui.label(this, text, 17f, 2130837522, true);
        content.addView(label, Ui.marginParams(this, 20f, 4f));
        return label;
    }

    private void addChip(String text, View.OnClickListener listener) {
        TextView chip = Ui.chip(this, text, getColor(2130837532), getColor(2130837531));
        chip.setOnClickListener(listener);
        content.addView(chip, Ui.marginParams(this, 6f, 0f));
    }

    private String teamName(String id) {
        for (Member team : teams) {
            if (team.id.equals(id)) {
                return team.name;
            }
        }
        return "";
    }

    public void rebuildContent() {
        content.removeAllViews();
        if (data == null) {
            return;
        }
        section("Teams");
        for (Member team : teams) {
            LinearLayout row = new LinearLayout(this);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            View swatch = new View(this);
            GradientDrawable swatchColor = Ui.roundedBackground(this, Color.parseColor(team.color), 14f);
            swatch.setBackground(swatchColor);
            swatch.setOnClickListener(new MultiActionClickListener(this, team, swatchColor, 0));
            row.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(this, 28f), Ui.dp(this, 28f)));
            EditText name = new EditText(this);
            name.setSingleLine();
            name.setText(team.name);
            Ui.styleInput(name);
            watch(name, new UpdateCallback(this, team, 0));
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView remove = Ui.chip(this, "Remove", getColor(2130837532), getColor(2130837531));
            remove.setOnClickListener(new RowClickListener(this, team, 0));
            row.addView(remove);
            content.addView(row, Ui.marginParams(this, 4f, 0f));
        }
        addChip("Add team", new AdminMenuClickListener(4, this));
        section("Quick messages, one per line");
        content.addView(quickMessages);
        section("Quick replies, one per line");
        content.addView(quickReplies);
        section("Staff");
        JSONArray staff = data.optJSONArray("staff");
        for (int i = 0; staff != null && i < staff.length(); i++) {
            JSONObject person = staff.optJSONObject(i);
            String text = person.optString("name") + "  \u00b7  " + teamName(person.optString("cat"))
                    + (person.optBoolean("manager") ? "  \u00b7  manager" : "")
                    + (person.optBoolean("online") ? "  \u00b7  online" : "");
            TextView row = Ui.button(this, text, getColor(2130837508), getColor(2130837522));
            row.setOnClickListener(new AdminMenuClickListener(5, new DeferredAction(this, person, 0)));
            content.addView(row, Ui.marginParams(this, 4f, 0f));
        }
        addChip("New staff", new AdminMenuClickListener(3, this));
        JSONArray invites = data.optJSONArray("invites");
        if (invites != null && invites.length() > 0) {
            section("Invites waiting to be used");
            for (int i = 0; i < invites.length(); i++) {
                JSONObject invite = invites.optJSONObject(i);
                content.addView(Ui.label(this, invite.optString("name") + "  \u00b7  " + teamName(invite.optString("cat")),
                        15f, 2130837522, false), Ui.marginParams(this, 6f, 0f));
                addChip("Cancel", new AdminMenuClickListener(5, new DeferredAction(this, invite.optString("id"), 1)));
            }
        }
        if (data.optBoolean("codes")) {
            int phones = data.optInt("phones");
            section("Team codes");
            content.addView(Ui.label(this, phones + (phones == 1 ? " phone uses" : " phones use") + " a team code.",
                    15f, 2130837530, false));
            TextView off = Ui.chip(this, "Turn off", getColor(2130837532), getColor(2130837531));
            off.setOnClickListener(new TurnOffCodesClickListener(this, phones));
            content.addView(off, Ui.marginParams(this, 6f, 0f));
        }
        section("The app");
        addChip("Share the download link", new AdminMenuClickListener(0, this));
    }

    /** The staff dialog: name and team; for a person also New invite and Remove. */
    public void showStaffDialog(JSONObject person) {
        boolean isNew = person == null;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 22f);
        box.setPadding(pad, Ui.dp(this, 8f), pad, 0);
        EditText name = new EditText(this);
        name.setSingleLine();
        name.setHint("Name");
        name.setText(isNew ? "" : person.optString("name"));
        Ui.styleInput(name);
        box.addView(name);
        RadioGroup teamGroup = new RadioGroup(this);
        ArrayList<String> teamIds = new ArrayList<>();
        for (Member team : teams) {
            RadioButton option = new RadioButton(this);
            option.setText(team.name);
            option.setTextColor(getColor(2130837522));
            teamGroup.addView(option);
            option.setChecked(!isNew && team.id.equals(person.optString("cat")));
            teamIds.add(team.id);
        }
        box.addView(teamGroup);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 2131361793)
                .setTitle(isNew ? "New staff" : person.optString("name"))
                .setView(box)
                .setPositiveButton(isNew ? "Create invite" : "Save", null)
                .setNegativeButton("Cancel", null);
        if (!isNew) {
            ArrayList<Runnable> actions = new ArrayList<>();
            actions.add(new BackgroundTask(this, person.optString("id"), person.optString("name"), person, 0));
            actions.add(new DialogRunnable(this, person.optString("name"), person.optString("id")));
            builder.setItems(new String[]{"New invite", "Remove"}, new AdminDialogClickListener(2, actions));
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogShowListener(dialog, name, teamGroup, this, teamIds, person, isNew));
        dialog.show();
    }

    /** Asks the server for an invite: for a new person (id null) or a new one for a person. */
    public void createInvite(String id, String name, String cat) {
        if (service != null) {
            service.sendJson(WalkieService.jsonOf("t", "admin_invite", "id", id, "name", name, "cat", cat));
        }
    }

    private void showInvite(JSONObject invite) {
        String link = invite.optString("link");
        new AlertDialog.Builder(this, 2131361793).setTitle("Invite for " + invite.optString("name"))
                .setMessage("Send them this link. It works once.\n\n" + link)
                .setPositiveButton("Share", (dialog, which) -> startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link), "Share the invite")))
                .setNegativeButton("Close", null).show();
    }

    @Override
    public void onBackPressed() {
        if (!dirty) {
            finish();
            return;
        }
        new AlertDialog.Builder(this, 2131361793).setTitle("Leave without saving?")
                .setMessage("Your changes to teams and quick messages are lost.")
                .setPositiveButton("Leave", new AdminDialogClickListener(0, this))
                .setNegativeButton("Stay", null).show();
    }
}
