/*
 * Runs one deferred MainActivity call chosen by action code. Code 0 opens app settings, 1 starts
 * and binds the service, 2 shows the update dialog, and 3 requests battery exemption. Any other
 * code refreshes the screen. The runnable keeps no state beyond the activity and the code.
 */
package app.walkie.ui;

import com.renmetro.walkie.MainActivity;

/**
 * Anonymous listeners of MainActivity, consolidated. Each instance
 * picks its body via {@code action} constant.
 */

public final class MainTaskRunnable implements Runnable {

    /**
     * Codes outside 0 to 3, negatives included, all fall to refreshScreen.
     */
    public final int action;
    public final MainActivity activity;

    public MainTaskRunnable(final MainActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            
                case 0: {

                {
                    MainActivity.openAppSettings(activity);
                }

                break;


        }
            

                case 1: {

                {
                    activity.startAndBindService();
                }

                break;


        }
            

                case 2: {

                {
                    activity.showUpdateDialog();
                }

                break;


        }
            

                case 3: {

                {
                    activity.requestBatteryExemption();
                }

                break;


        }
            

                default: {

                {
                    activity.refreshScreen();
                }

                break;


        }
            
        }
    }
}
