/*
 * Handles the OK button of alerts built by showAlert; with finishOnOk set, it returns RESULT_OK to
 * the caller and closes the activity.
 */
package app.ui.main;

import android.app.Activity;
import android.content.DialogInterface;

public class DialogResultListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final boolean finishOnOk;

    public DialogResultListener(MainActivity activity, boolean finishOnOk) {
        this.activity = activity;
        this.finishOnOk = finishOnOk;
    }

    @Override
    public void onClick(DialogInterface dialog, int i) {
        if (finishOnOk) {
            // When finishOnOk is false, the button only closes the dialog.
            activity.setResult(Activity.RESULT_OK);
            // setResult must come before finish so that the result reaches the calling activity.
            activity.finish();
        }
    }
}
