// Stand-in for the Play services code scanner (outside code that no registry serves): its camera sees
// only inView, the text the host puts in front of it; null (nothing in view) unless a test sets it.
package q0;

import android.content.Context;
import android.util.Log;

public final class c_2 {
    public static String inView;
    public final Context a;
    public final p0.a_2 options;

    public c_2(Context context, p0.a_2 options) {
        this.a = context;
        this.options = options;
    }

    /** Logs a scan event. */
    public void b(int code, long startedAt, long loggedAt) {
        Log.i("CodeScanner", "scan ended with " + code);
    }
}
