/*
 * Serves MainActivity as several callback types at once, with action choosing behaviour only in
 * get(). onSuccess passes a value drawn from the result to handleIncomingLink, and onFailure shows
 * a long toast suggesting the camera app or pasting the link. onResult refreshes the screen for
 * every action. get() reports an audio level from WalkieService, or 0 when no service is bound.
 */
package app.walkie.ui;

import U.f6;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import com.renmetro.walkie.MainActivity;

import o0.a_2;

/**
 * Anonymous listeners of MainActivity, consolidated. Each instance
 * picks its body via {@code action} constant.
 */

public final class ScannerResultHandler implements OnSuccessListener, OnFailureListener, FloatSupplier, ResultCallback {

    public final int action;
    public final MainActivity activity;

    public ScannerResultHandler(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onResult(Object info, String error) {
        // Cases 3, 4 and default all just refresh; info and error are ignored.
        switch (action) {
            
                case 3: {

                    activity.refreshScreen();
                    break;


        }
            

                case 4: {

                    activity.refreshScreen();
                    break;


        }
            

                default: {

                    activity.refreshScreen();
                    break;


        }
            
        }
    }

    @Override
    public void onFailure(Exception e) {
        android.widget.Toast.makeText(activity,
                "The scanner didn't open on this phone. Scan the QR code with the camera app, or tap Paste the invite link.",
                android.widget.Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(Object content) {
        // A result of any other type fails the cast with ClassCastException.
        a_2 result = (a_2) content;
        activity.handleIncomingLink(((f6) result.a.b).c);
    }

    @Override
    public float get() {
        // Action 2 always reports inputLevel. Every other action reports peakLevel while the
        // service state is 2, and inputLevel otherwise.
        switch (action) {
            
                case 2: {

                    return activity.walkieService != null ? activity.walkieService.inputLevel : 0f;


        }
            
                default: {

                    return activity.walkieService == null ? 0f
                            : (activity.walkieService.state == 2
                            ? activity.walkieService.peakLevel
                            : activity.walkieService.inputLevel);


        }
            
        }
    }
}
