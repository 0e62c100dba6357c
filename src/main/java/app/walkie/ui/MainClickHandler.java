/*
 * Routes clicks on the main screen by the action code fixed at construction. Code 0 opens the
 * overflow menu, 1 edits the server host, and 2 clears the service's pending channel. Code 3 asks
 * for battery exemption, and 4 either cancels an in-progress setup or starts the code scanner. Any
 * other code prompts for an invite link. Dialog buttons hand their input to TextInputClickListener
 * and ActionClickListener, while scanner outcomes go to ScannerResultHandler listeners on the
 * main-thread executor. All state read or changed lives on MainActivity and its WalkieService.
 */
package app.walkie.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renmetro.walkie.MainActivity;
import com.renmetro.walkie.WalkieService;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.Arrays;
import java.util.concurrent.Executor;

/**
 * Anonymous listeners of MainActivity, consolidated. Each instance
 * picks its body via {@code action} constant.
 */

public final class MainClickHandler implements View.OnClickListener {

    /**
     * Selects the branch in onClick; codes other than 0 to 4, negatives included, fall to the
     * invite-link prompt.
     */
    public final int action;
    public final MainActivity activity;

    public MainClickHandler(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View v) {
        switch (action) {
            
                case 0: {

                {
                    // The menu is rebuilt on each click, so "Staff & teams" (id 1) appears only
                    // while the service exists and is alive. Item ids 1 to 4 are what
                    // MenuClickListener receives.
                    PopupMenu popup = new PopupMenu(activity, v);

                    if (activity.walkieService != null && activity.walkieService.alive) {
                        popup.getMenu().add(0, 1, 0, "Staff & teams");
                    }
                    popup.getMenu().add(0, 2, 0, "Settings");
                    popup.getMenu().add(0, 3, 0, "Turn off for now");
                    popup.getMenu().add(0, 4, 0, "Log out");
                    popup.setOnMenuItemClickListener(new MenuClickListener(activity));
                    popup.show();
                }

                break;


        }
            

                case 1: {

                {

                    final EditText editText = new EditText(activity);
                    editText.setSingleLine();
                    // The field starts with the host WalkieService.serverHost currently returns,
                    // so Save without edits submits that same value.
                    editText.setText(WalkieService.serverHost(activity));
                    Ui.styleInput(editText);

                    LinearLayout box = new LinearLayout(activity);
                    box.setOrientation(LinearLayout.VERTICAL);
                    // Gives 22 dp of padding at the sides and 8 dp on top, converted to pixels for
                    // this device.
                    int pad = Ui.dp(activity,22);
                    box.setPadding(pad, Ui.dp(activity,8), pad, 0);
                    box.addView(editText);
                    TextView hint = Ui.label(activity,
                            "Only change this if your manager tells you to.",
                            13, 2130837530, false);
                    hint.setPadding(0, Ui.dp(activity,8), 0, 0);
                    box.addView(hint);

                    // Save passes the field to TextInputClickListener in mode 1, Default hands off
                    // to ActionClickListener action 3, and Cancel only dismisses.
                    new AlertDialog.Builder(activity, 2131361793)
                            .setTitle("Clinic server")
                            .setView(box)
                            .setPositiveButton("Save", new TextInputClickListener(activity, editText,1))
                            .setNeutralButton("Default", new ActionClickListener(activity,3))
                            .setNegativeButton("Cancel", null)
                            .show();
                }

                break;


        }
            

                case 2: {

                {
                    WalkieService s = activity.walkieService;
                    // Without a bound service the click does nothing; otherwise the pending
                    // channel is dropped and notifications are refreshed to match.
                    if (s != null) {
                        s.pendingChannel = null;
                        s.refreshNotifications();
                    }
                }

                break;


        }
            

                case 3: {

                {
                    activity.requestBatteryExemption();
                }

                break;


        }
            

                case 4: {

                {
                    // During setup this click acts as a cancel. It clears the flag, removes
                    // "invite" from the "walkie" preferences, calls shutdown on any service, and
                    // redraws the invite screen.
                    if (activity.settingUp) {
                        activity.settingUp = false;
                        activity.getSharedPreferences("walkie", Context.MODE_PRIVATE).edit()
                                .remove("invite").apply();
                        if (activity.walkieService != null) activity.walkieService.shutdown();
                        activity.refreshInviteScreen();
                    } else {
                        // Opens the code scanner; it needs a recent enough Google Play services.
                        p0.a_2 scannerOptions = new p0.a_2(256);
                        q0.c_2 scanner = new q0.c_2(activity, scannerOptions);
                        Context context = scanner.a;
                        int playServicesVersion;
                        // If the package is missing, a version of 0 forces the upgrade-error path
                        // below.
                        try {
                            PackageInfo packageInfo = context.getPackageManager()
                                    .getPackageInfo("com.google.android.gms", 0);
                            playServicesVersion = packageInfo.versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w("GooglePlayServicesUtil", "Google Play services is missing.");
                            playServicesVersion = 0;
                        }
                        a0.l_2 scanTask;
                        // Versions below the threshold skip the request entirely: scanTask is
                        // created already handed the error carrying the upgrade message and code
                        // 207, which scanner.b also records with both clock readings.
                        if (playServicesVersion < 221500000) {
                            scanner.b(207, SystemClock.elapsedRealtime(), System.currentTimeMillis());
                            i0.a_2 error = new i0.a_2(207,
                                    "Code scanner module is not supported on current Google Play Services version, please upgrade.");
                            scanTask = new a0.l_2();
                            scanTask.d(error);
                        } else {
                            G.a_2 apiOptions = G.b.a;
                            G.f_2 clientSettings = G.f_2.b;
                            G.d_2 apiKey = M.h_2.i;
                            M.h_2 installClient = new M.h_2(context, apiKey, apiOptions, clientSettings);
                            G.k_2[] apis = {q0.b.a};
                            I.t_2.e(apis[0], "Requested API must not be null.");
                            M.a_2 request = M.a_2.a(Arrays.asList(apis), false);
                            a0.l_2 availabilityTask;
                            // An empty API list in the request is answered by a locally built
                            // response instead of a call through installClient.
                            if (request.a.isEmpty()) {
                                L.a_2 response = new L.a_2(0, true);
                                availabilityTask = new a0.l_2();
                                availabilityTask.e(response);
                            } else {
                                H.j_2 call = new H.j_2();
                                call.a = new F.c_2[]{S.d_2.c};
                                call.c = 27301;
                                call.b = false;
                                call.d = new M.f_2(installClient, request, 1);
                                availabilityTask = installClient.b(0, call.a());
                            }
                            B0.o continuation = new B0.o(14, scanner);
                            Executor executor = TaskExecutors.MAIN_THREAD;
                            // scanTask is created here and linked to availabilityTask through a
                            // listener that runs the continuation on the main-thread executor.
                            scanTask = new a0.l_2();
                            a0.i_2 continuationListener = new a0.i_2(executor, continuation, scanTask);
                            availabilityTask.b_2.a(continuationListener);
                            availabilityTask.i();
                        }
                        // Both branches leave a scanTask. A success listener (action 0) and a
                        // failure listener (action 1), each on the main-thread executor, are
                        // queued on it.
                        ScannerResultHandler successListener = new ScannerResultHandler(activity, 0);
                        Executor mainExecutor = TaskExecutors.MAIN_THREAD;
                        a0.i_2 successWrapper = new a0.i_2(mainExecutor, (OnSuccessListener) successListener);
                        a0.j_2 listenerQueue = scanTask.b_2;
                        listenerQueue.a(successWrapper);
                        scanTask.i();
                        ScannerResultHandler failureListener = new ScannerResultHandler(activity, 1);
                        listenerQueue.a(new a0.i_2(mainExecutor, (OnFailureListener) failureListener));
                        scanTask.i();
                    }
                }

                break;


        }
            

                default: {

                {
                    final EditText editText = new EditText(activity);
                    editText.setSingleLine();
                    // The hint shows the expected link shape. The field is filled from the
                    // clipboard only when the first clip item parses as an invite token.
                    editText.setHint("https://invites.example/i/…");
                    Ui.styleInput(editText);
                    // The guard keeps a RuntimeException from clipboard access from stopping the
                    // dialog from opening.
                    try {
                        android.content.ClipboardManager cm =
                                activity.getSystemService(android.content.ClipboardManager.class);
                        if (cm != null && cm.hasPrimaryClip()
                                && cm.getPrimaryClip().getItemCount() > 0) {
                            CharSequence clip =
                                    cm.getPrimaryClip().getItemAt(0).coerceToText(activity);
                            if (clip != null && Ui.parseInviteToken(clip.toString()) != null) {
                                editText.setText(clip);
                            }
                        }
                    } catch (RuntimeException ignored) {
                        // Clipboard unavailable; leave the field empty.
                    }

                    LinearLayout box = new LinearLayout(activity);
                    box.setOrientation(LinearLayout.VERTICAL);
                    int pad = Ui.dp(activity,22);
                    box.setPadding(pad, Ui.dp(activity,8), pad, 0);
                    box.addView(editText);

                    // "Use it" passes the field to TextInputClickListener in mode 0; unlike the
                    // server dialog, there is no Default button.
                    new AlertDialog.Builder(activity, 2131361793)
                            .setTitle("Your invite link")
                            .setView(box)
                            .setPositiveButton("Use it", new TextInputClickListener(activity, editText,0))
                            .setNegativeButton("Cancel", null)
                            .show();
                }

                break;


        }
            
        }
    }
}
