/*
 * Dialog button listener that, when clicked, reads the address typed into the dialog's text field
 * and asks the receipt activity to email the receipt to it.
 */
package app.creditcard.listeners;

import android.content.DialogInterface;
import android.widget.EditText;

import com.brirato.brirato.activities.creditcard.AppReceiptActivity;

/**
 * Passes the text entered in the dialog on to the receipt page.
 */
public class ReceiptTextDialogListener implements DialogInterface.OnClickListener {

    public final AppReceiptActivity activity;
    public final EditText input;

    public ReceiptTextDialogListener(AppReceiptActivity activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int whichButton) {
        // The text is passed exactly as typed, without trimming, so an empty field passes an empty
        // string.
        String emailAddress = input.getText().toString();
        this.activity.emailReceipt(emailAddress);
    }
}
