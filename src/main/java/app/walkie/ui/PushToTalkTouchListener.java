/*
 * Drives push-to-talk from touches on the talk button: pressing down marks the touch as held,
 * shows the button pressed and starts talking, while lifting or cancelling reverses all three.
 * Moves and other actions change nothing.
 */
package app.walkie.ui;

import android.view.MotionEvent;
import android.view.View;

import com.renmetro.walkie.MainActivity;

public final class PushToTalkTouchListener implements View.OnTouchListener {
    public final MainActivity activity;

    public PushToTalkTouchListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Consuming ACTION_DOWN is what makes Android deliver the matching UP or CANCEL to this
        // listener.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activity.touchHeld = true;
                activity.pttButton.setDown(true);
                activity.startTalking();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activity.touchHeld = false;
                activity.pttButton.setDown(false);
                activity.stopTalking();
                break;
        }
        return true; /* the event is always consumed */
    }
}
