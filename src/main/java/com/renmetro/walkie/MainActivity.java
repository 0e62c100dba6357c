package com.renmetro.walkie;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import app.walkie.ui.ActionClickListener;
import app.walkie.ui.AdminMenuClickListener;
import app.walkie.ui.MainClickHandler;
import app.walkie.ui.MainTaskRunnable;
import app.walkie.ui.Message;
import app.walkie.ui.MultiActionClickListener;
import app.walkie.ui.Peer;
import app.walkie.ui.PushToTalkTouchListener;
import app.walkie.ui.RowClickListener;
import app.walkie.ui.ScannerResultHandler;
import app.walkie.ui.Ui;
import app.walkie.ui.UpdateCallback;
import app.walkie.ui.UpdateInfo;
import app.walkie.ui.Updater;
import app.walkie.ui.WalkieBinder;

import java.io.File;

import okhttp3.Call;

/** The invite screen while logged out; the channel, the talk button, people and messages once logged in. */
public class MainActivity extends Activity implements ServiceConnection {

    public WalkieService walkieService;
    public PttButton pttButton;
    public boolean settingUp;
    public boolean touchHeld;
    public boolean keyHeld;
    public boolean micBlocked;
    public boolean awaitingInstallPermission;
    public Call downloadCall;
    public UpdateCallback pendingDownload;
    public boolean bound;
    public boolean resumed;
    /** Refreshes this screen when the service changes. */
    public final Runnable refresher = new MainTaskRunnable(this, 9);
    public LinearLayout top;
    public LinearLayout list;
    public ScrollView scroll;

    public SharedPreferences prefs() {
        return getSharedPreferences("walkie", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 18f);
        root.setPadding(pad, pad, pad, 0);
        top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        root.addView(top);
        pttButton = new PttButton(this, null);
        pttButton.setOnTouchListener(new PushToTalkTouchListener(this));
        pttButton.setLevel(new ScannerResultHandler(this, 5));
        root.addView(pttButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 260f)));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll = new ScrollView(this);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        Updater.checkForUpdates(this, false, new ScannerResultHandler(this, 5));
        if (prefs().getBoolean("loggedIn", false)) {
            startAndBindService();
        }
        openLink(getIntent());
        refreshScreen();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openLink(intent);
    }

    private void openLink(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            handleIncomingLink(intent.getData().toString());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        micBlocked &= checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false;
            if (getPackageManager().canRequestPackageInstalls()) {
                showUpdateDialog();
            }
        }
        refreshScreen();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (walkieService != null) {
            walkieService.listeners.remove(refresher);
        }
        if (bound) {
            unbindService(this);
        }
        super.onDestroy();
    }

    public void startAndBindService() {
        Intent intent = new Intent(this, WalkieService.class);
        startForegroundService(intent);
        if (walkieService != null) {
            walkieService.start();
        } else if (!bound) {
            bound = bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        walkieService = ((WalkieBinder) binder).walkieService;
        walkieService.listeners.add(refresher);
        walkieService.start();
        refreshScreen();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        walkieService = null;
    }

    /** Saves the invite of a link and logs in with it; anything else is refused. */
    public void handleIncomingLink(String link) {
        String token = Ui.parseInviteToken(link);
        if (token == null) {
            Toast.makeText(this, "That isn't an invite link. Ask your manager for a new one.", Toast.LENGTH_LONG).show();
            return;
        }
        prefs().edit().putString("invite", token).apply();
        settingUp = true;
        if (walkieService != null) {
            walkieService.lastError = null;
        }
        startAndBindService();
        refreshScreen();
    }

    public void refreshScreen() {
        SharedPreferences prefs = prefs();
        boolean loggedIn = prefs.getBoolean("loggedIn", false);
        settingUp = settingUp && !loggedIn && prefs.contains("invite");
        if (loggedIn) {
            refreshMainScreen();
        } else {
            refreshInviteScreen();
        }
    }

    public void refreshInviteScreen() {
        top.removeAllViews();
        pttButton.setVisibility(View.GONE);
        scroll.setVisibility(View.GONE);
        top.addView(Ui.label(this, "Team Radio", 26f, 2130837522, true));
        top.addView(Ui.label(this, settingUp ? "Setting up…" : "Log in with the invite link your manager sent you.",
                15f, 2130837530, false), Ui.marginParams(this, 6f, 0f));
        String error = walkieService == null ? null : walkieService.lastError;
        if (error != null && !settingUp) {
            TextView errorText = Ui.label(this, error, 15f, 2130837522, false);
            errorText.setTextColor(0xFFB3261E);
            top.addView(errorText, Ui.marginParams(this, 12f, 0f));
        }
        TextView scan = Ui.button(this, settingUp ? "Cancel" : "Scan the invite QR code", getColor(2130837531), Color.WHITE);
        scan.setOnClickListener(new MainClickHandler(this, 4));
        top.addView(scan, Ui.marginParams(this, 28f, 0f));
        if (!settingUp) {
            TextView paste = Ui.button(this, "Paste the invite link", getColor(2130837532), getColor(2130837531));
            paste.setOnClickListener(new MainClickHandler(this, 5));
            top.addView(paste, Ui.marginParams(this, 12f, 0f));
        }
        TextView server = Ui.label(this, "Clinic server: " + WalkieService.serverHost(this), 13f, 2130837530, false);
        server.setPadding(0, Ui.dp(this, 10f), 0, Ui.dp(this, 10f));
        server.setOnClickListener(new MainClickHandler(this, 1));
        top.addView(server, Ui.marginParams(this, 16f, 0f));
    }

    public void refreshMainScreen() {
        WalkieService service = walkieService;
        top.removeAllViews();
        list.removeAllViews();
        pttButton.setVisibility(View.VISIBLE);
        scroll.setVisibility(View.VISIBLE);
        LinearLayout header = new LinearLayout(this);
        String name = service == null || service.myName == null ? "Team Radio" : service.myName;
        header.addView(Ui.label(this, name, 22f, 2130837522, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView menu = Ui.chip(this, "Menu", getColor(2130837532), getColor(2130837531));
        menu.setOnClickListener(new MainClickHandler(this, 0));
        header.addView(menu);
        top.addView(header);
        if (service != null && service.channelName != null) {
            top.addView(Ui.label(this, "Channel: " + service.channelName, 14f, 2130837530, false));
        }
        if (micBlocked) {
            addChip("Microphone blocked: allow it in settings", 0);
        }
        if (service == null || service.state == 0 || service.state == 4) {
            addChip("Offline: reconnect", 1);
        }
        if (Updater.storedUpdate(this) != null) {
            addChip("Update available", 2);
        }
        if (!getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
            addChip("Keep working when the screen is off", 3);
        }
        if (service != null && service.pendingChannel != null) {
            top.addView(Ui.label(this, "Your manager moved you to " + service.pendingChannel.text, 15f, 2130837522, true),
                    Ui.marginParams(this, 10f, 0f));
            LinearLayout choice = new LinearLayout(this);
            TextView switchButton = Ui.chip(this, "Switch", getColor(2130837531), Color.WHITE);
            switchButton.setOnClickListener(new RowClickListener(this, service.pendingChannel, 2));
            choice.addView(switchButton);
            TextView notNow = Ui.chip(this, "Not now", getColor(2130837532), getColor(2130837531));
            notNow.setOnClickListener(new MainClickHandler(this, 2));
            choice.addView(notNow);
            top.addView(choice, Ui.marginParams(this, 6f, 0f));
        }
        showState();
        if (service == null) {
            return;
        }
        list.addView(Ui.label(this, "People", 17f, 2130837522, true), Ui.marginParams(this, 8f, 4f));
        for (Peer peer : service.users) {
            if (peer.id.equals(service.myId)) {
                continue;
            }
            TextView row = Ui.button(this, peer.name + "  \u00b7  " + peer.group + "  \u00b7  " + (peer.online ? "online" : "offline"),
                    getColor(2130837508), getColor(peer.online ? 2130837522 : 2130837530));
            row.setOnClickListener(new RowClickListener(this, peer, 1));
            list.addView(row, Ui.marginParams(this, 4f, 0f));
        }
        boolean newlyRead = false;
        for (Message message : service.messageStore) {
            String text = message.outgoing
                    ? "To " + message.toName + ": " + message.displayText() + "  \u00b7  " + message.status
                    : "From " + message.sender + ": " + message.displayText() + (message.status.isEmpty() ? "" : "  \u00b7  " + message.status);
            list.addView(Ui.label(this, text, 15f, 2130837522, !message.outgoing), Ui.marginParams(this, 12f, 0f));
            if (!message.outgoing) {
                LinearLayout replies = new LinearLayout(this);
                for (String reply : service.quickReplies) {
                    TextView button = Ui.chip(this, reply, getColor(2130837532), getColor(2130837531));
                    button.setOnClickListener(new MultiActionClickListener(this, message, reply, 1));
                    replies.addView(button);
                }
                list.addView(replies, Ui.marginParams(this, 4f, 0f));
                newlyRead |= resumed && !message.read;
                message.read |= resumed;
            }
        }
        if (newlyRead) {
            service.refreshNotifications();
        }
    }

    private void addChip(String text, int task) {
        TextView chip = Ui.chip(this, text, getColor(2130837532), getColor(2130837531));
        chip.setOnClickListener(new AdminMenuClickListener(5, new MainTaskRunnable(this, task)));
        top.addView(chip, Ui.marginParams(this, 8f, 0f));
    }

    /** The talk button shows the service's state in the channel's colour. */
    private void showState() {
        WalkieService service = walkieService;
        int state = service == null ? 0 : service.state;
        int color = 0xFF9AA8A2;
        if (state != 0 && service.channelColor != null) {
            try {
                color = Color.parseColor(service.channelColor);
            } catch (RuntimeException ignored) {
            }
        }
        String channel = service == null || service.channelName == null ? "" : service.channelName;
        String[] labels = {"OFFLINE", "HOLD TO TALK\n" + channel, (service == null ? "" : service.talkerName) + "\nis talking",
                "TALKING\n" + channel, "CONNECTING…"};
        pttButton.setState(state, color, labels[state]);
    }

    /** Talks while the button or the volume key is held; says why when it can't. */
    public void startTalking() {
        if (walkieService == null || !walkieService.alive) {
            Toast.makeText(this, "Not connected yet. Wait a moment or tap Reconnect.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (micBlocked) {
                Toast.makeText(this, "The microphone is blocked. Allow it in the app's settings.", Toast.LENGTH_LONG).show();
                return;
            }
            new AlertDialog.Builder(this, 2131361793).setTitle("Allow the microphone")
                    .setMessage("Team Radio needs the microphone so your team hears you while you hold the button.")
                    .setPositiveButton("Continue", new ActionClickListener(this, 0))
                    .setNegativeButton("Not now", null).show();
            return;
        }
        walkieService.startTalking();
    }

    public void stopTalking() {
        if (walkieService != null && !touchHeld && !keyHeld) {
            walkieService.stopTalking();
        }
    }

    /** Asks for the microphone, and for notifications. */
    public void confirmPrompt() {
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        for (int i = 0; i < permissions.length; i++) {
            if (Manifest.permission.RECORD_AUDIO.equals(permissions[i])) {
                micBlocked = results[i] != PackageManager.PERMISSION_GRANTED
                        && !shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
            }
        }
        refreshScreen();
    }

    public static void openAppSettings(MainActivity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public void requestBatteryExemption() {
        if (getSystemService(PowerManager.class).isIgnoringBatteryOptimizations(getPackageName())) {
            Toast.makeText(this, "Team Radio already keeps working when the screen is off.", Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + getPackageName())));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && prefs().getBoolean("volkey", false)) {
            if (event.getRepeatCount() == 0) {
                keyHeld = true;
                pttButton.setDown(true);
                startTalking();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && prefs().getBoolean("volkey", false)) {
            keyHeld = false;
            pttButton.setDown(false);
            stopTalking();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /** Offers the stored update; first asks for the permission to install it when that is missing. */
    public void showUpdateDialog() {
        UpdateInfo update = Updater.storedUpdate(this);
        if (update == null) {
            return;
        }
        if (!getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(this, 2131361793).setTitle("Allow updates")
                    .setMessage("To install version " + update.versionName + ", allow Team Radio to install apps, then come back.")
                    .setPositiveButton("Open settings", new ActionClickListener(this, 1))
                    .setNegativeButton("Not now", null).show();
            return;
        }
        new AlertDialog.Builder(this, 2131361793).setTitle("Version " + update.versionName + " is ready")
                .setMessage("Download and install it now? You stay logged in.")
                .setPositiveButton("Update", (dialog, which) -> startDownload())
                .setNegativeButton("Not now", null).show();
    }

    private void startDownload() {
        if (pendingDownload != null) {
            return;
        }
        LinearLayout box = new LinearLayout(this);
        int pad = Ui.dp(this, 22f);
        box.setPadding(pad, Ui.dp(this, 8f), pad, 0);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true);
        box.addView(bar, Ui.marginParams(this, 0f, 0f));
        AlertDialog progress = new AlertDialog.Builder(this, 2131361793).setTitle("Downloading the update…")
                .setView(box).setCancelable(false)
                .setNegativeButton("Cancel", new ActionClickListener(this, 2)).show();
        pendingDownload = new UpdateCallback(this, progress, 1);
        File file = new File(new File(getCacheDir(), "updates"), "harbor-walkie.apk");
        downloadCall = Updater.download(this, file, pendingDownload);
    }
}
