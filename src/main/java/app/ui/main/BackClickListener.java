/*
 * Sends a back-button click to the activity's onBackPressed, which finishes it with a slide
 * transition.
 */
package app.ui.main;

import android.view.View;

public class BackClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public BackClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
