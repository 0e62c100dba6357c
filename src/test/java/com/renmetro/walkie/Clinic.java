/*
 * Serves as a JUnit rule that gives each test a fresh setup: before starts a ClinicServer in a
 * temporary folder, points the app's saved server setting at it, installs copy-through Opus codecs
 * and routes bindService for WalkieService to the one instance tests inspect as service; after
 * closes the server. Static helpers find views by text, click, read dialogs, toasts and menus, and
 * pump the main looper. Phone is a second WebSocket client that joins with an invite for tests
 * needing another participant.
 */
package com.renmetro.walkie;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import clinic.ClinicServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The tests' shared helper: the clinic server stand-in, the app pointed at it, and other phones. */
public final class Clinic extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public File files;
    public ClinicServer server;
    public WalkieService service;

    @Override
    protected void before() throws IOException {
        files = Files.createTempDirectory("clinic").toFile();
        server = new ClinicServer(files);
        server.start();
        // Saved before any activity opens so the app connects to this server.
        prefs().edit().putString("server", server.url()).apply();
        // This host's Opus codec is a passthrough; a phone's takes a whole 20 ms frame.
        ShadowMediaCodec.addEncoder("audio/opus", new ShadowMediaCodec.CodecConfig(2560, 2560, (in, out) -> out.put(in)));
        // The decoder gets the same copy-through config, so frames come out as they went in.
        ShadowMediaCodec.addDecoder("audio/opus", new ShadowMediaCodec.CodecConfig(2560, 2560, (in, out) -> out.put(in)));
        service = Robolectric.buildService(WalkieService.class).create().get();
        // Redirects the app's bindService to the service built above, so activities and tests
        // share one WalkieService.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WalkieService.class), service.onBind(null));
    }

    @Override
    protected void after() {
        try {
            server.close();
        } catch (IOException e) {
            // Turns a failed close into a test failure, since after cannot throw a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    public SharedPreferences prefs() {
        return app.getSharedPreferences("walkie", 0);
    }

    public ActivityController<MainActivity> controller;

    public MainActivity open() {
        // Kept in controller so tests can pause and resume the same activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    public String notificationText() {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        return notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Opens the app and logs in with a pasted invite link. */
    public MainActivity login(String token) {
        MainActivity activity = open();
        // Feeds the link in as if it had arrived from outside, then waits until the service is
        // connected and knows its channel.
        activity.handleIncomingLink(ClinicServer.link(token));
        until(() -> service.alive && service.channelName != null);
        return activity;
    }

    /** Lets the main looper run until the condition holds. */
    public static void until(BooleanSupplier condition) {
        // Polls for up to 10 seconds: each pass runs the queued main-looper work, checks the
        // condition, then sleeps 5 ms so socket and server threads can move.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < deadline);
        // Checks once more after the deadline, so a condition that became true during the last
        // sleep still passes; otherwise it fails with timed out.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The texts of the visible views, one per line. */
    public static String texts(View view) {
        // A hidden view contributes nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Every TextView, including buttons and edit fields, adds its text and a newline; a
        // visible layout holding labels A and B gives A, newline, B, newline.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    public static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** Clicks the visible view whose text starts with the given one. */
    public static void click(View view, String text) {
        View found = find(view, text);
        // A missing view fails with the searched text as message.
        assertNotNull(text, found);
        found.performClick();
    }

    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matching is by prefix, so a short text also hits a longer label that starts with it, and
        // the first match depth-first wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        View found = null;
        // Stops looking through siblings once an earlier child has yielded a match.
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = find(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        // Runs pending main-thread work first, so a dialog shown by a just-clicked handler is
        // already there.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The first text field of the dialog shown last. */
    public static EditText field() {
        return first(dialog().getWindow().getDecorView());
    }

    private static EditText first(View view) {
        // Depth-first with the root checked first, so a dialog with several fields yields the one
        // laid out earliest.
        EditText found = view instanceof EditText ? (EditText) view : null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = first(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    /** Clicks a button of the dialog shown last: BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL. */
    public static void press(int button) {
        dialog().getButton(button).performClick();
        // Idles afterwards so the button's handler and anything it posts have run when press
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the menu shown last. */
    public static void menu(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item of that id instead of clicking a view.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    public static String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Another phone: a plain WebSocket client speaking the protocol. */
    public Phone phone(String token) {
        // Needs the server started by before, since it connects to its URL.
        return new Phone(server.url(), token);
    }

    public static final class Phone extends WebSocketListener {
        public final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<>();
        public final WebSocket socket;
        public final String id;

        Phone(String url, String token) {
            // The socket callbacks arrive on OkHttp's thread, so received is a blocking queue the
            // test thread can poll.
            socket = new OkHttpClient().newWebSocket(new Request.Builder().url(url + "/ws").build(), this);
            send(ClinicServer.json("t", "join", "invite", token));
            // Waits until the welcome frame comes back, so the phone has its id before the
            // constructor returns.
            id = expect("welcome").optString("id");
        }

        public void send(JSONObject json) {
            socket.send(json.toString());
        }

        /** The next text frame of that type, or the next binary frame for "binary". */
        public Object next(String type) {
            Object[] found = new Object[1];
            until(() -> {
                Object item;
                // Items taken from the queue that don't match are thrown away, so a frame skipped
                // by one call can't be found by a later one.
                while (found[0] == null && (item = received.poll()) != null) {
                    boolean binary = item instanceof ByteString;
                    // Binary frames match only the type binary; text frames match on their t
                    // field.
                    if (binary ? type.equals("binary") : ((JSONObject) item).optString("t").equals(type)) {
                        found[0] = item;
                    }
                }
                return found[0] != null;
            });
            return found[0];
        }

        public JSONObject expect(String type) {
            return (JSONObject) next(type);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                received.add(new JSONObject(text));
            } catch (JSONException e) {
                // A text frame that isn't JSON raises an AssertionError on the socket thread.
                throw new AssertionError(e);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            received.add(bytes);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            // Completes the close handshake with normal code 1000 when the server closes.
            webSocket.close(1000, null);
        }
    }
}
