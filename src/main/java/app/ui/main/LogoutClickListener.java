/*
 * Routes a click on the logout icon to confirmLogout, which asks for confirmation before anything
 * is sent.
 */
package app.ui.main;

import android.view.View;

public class LogoutClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public LogoutClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.confirmLogout();
    }
}
