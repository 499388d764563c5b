/*
 * Handles the OK button of the session-expired dialog by sending the user to login in a cleared
 * task and finishing the current activity.
 */
package app.ui.main;

import android.content.DialogInterface;

public class SessionOutOkListener implements DialogInterface.OnClickListener {
        public final MainActivity activity;

        public SessionOutOkListener(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            MainActivity.openLogin(activity);
        }
    }
