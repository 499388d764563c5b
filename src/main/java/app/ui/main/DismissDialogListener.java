/*
 * Closes the dialog it was built with; confirmLogout uses it for the NO button, so no logout is
 * sent.
 */
package app.ui.main;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class DismissDialogListener implements DialogInterface.OnClickListener {

    public final AlertDialog dialog;

    public DismissDialogListener(MainActivity activity, AlertDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface dialog1, int which) {
        dialog.dismiss();
    }
}
