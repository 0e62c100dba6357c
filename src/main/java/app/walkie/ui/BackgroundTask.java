/*
 * Runnable holding up to four untyped arguments. Kind 0 calls createInvite on an AdminActivity.
 * Any other kind runs a blocking update check on the calling thread. That check executes the
 * OkHttp request in first and stores the response body in the SharedPreferences in second under
 * "update" when it parses. It then posts a DialogRunnable kind 2 to Updater.mainHandler, which
 * hands the stored update and any error text to the ResultCallback in third.
 */
package app.walkie.ui;

import android.content.Context;
import android.content.SharedPreferences;

import com.renmetro.walkie.AdminActivity;

import java.io.IOException;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {

    public final int kind;

    public final Object first;

    public final Object second;

    public final Object third;

    public final Object fourth;

    public BackgroundTask(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                AdminActivity adminActivity = (AdminActivity) first;
                // optString yields "" when the JSON has no cat field.
                adminActivity.createInvite((String) second, (String) third, ((JSONObject) fourth).optString("cat"));
                return;
            default:
                String error = null;
                try {
                    // execute blocks until the response arrives, so this branch must not run on
                    // the main thread.
                    okhttp3.Response response = new okhttp3.internal.connection.RealCall(Updater.httpClient, (okhttp3.Request) first, false).execute();
                    try {
                        int code = response.code();
                        // A 404 means nothing is published. The stored update is removed and the
                        // check time is recorded.
                        if (code == 404) {
                            // No update published: forget any stored one.
                            ((SharedPreferences) second).edit().remove("update").putLong("updateChecked", System.currentTimeMillis()).apply();
                        } else if (!(200 <= code && code < 300)
                                || response.body() == null) {
                            // Any code outside 200–299, or a missing body, becomes an error. For
                            // example, 503 gives "The server answered 503".
                            error = "The server answered " + code;
                        } else {
                            String body = response.body().string();
                            // The body is stored only if parseUpdateInfo accepts it, so a
                            // malformed file never replaces the stored update.
                            if (Updater.parseUpdateInfo(body) == null) {
                                error = "The server's version file looks wrong";
                            } else {
                                ((SharedPreferences) second).edit().putString("update", body).putLong("updateChecked", System.currentTimeMillis()).apply();
                            }
                        }
                        // This closes the response on the normal path. On failure, the catch
                        // closes it, attaches any close failure as suppressed, and rethrows the
                        // original.
                        response.close();
                    } catch (Throwable failure) {
                        try {
                            response.close();
                        } catch (Throwable closeFailure) {
                            failure.addSuppressed(closeFailure);
                        }
                        throw failure;
                    }
                } catch (IOException ignored) {
                    // Network and read failures become this message. updateChecked is not written
                    // in that case.
                    error = "Couldn't reach the clinic server";
                }
                // The result goes through the main handler so the callback runs on its thread. The
                // Context in fourth is used there to read the stored update back.
                Updater.mainHandler.post(new DialogRunnable(2, (ResultCallback) third, (Context) fourth, error));
                return;
        }
    }
}
