/*
 * Dialog button listener that accepts the receipt activity but keeps no reference to it, and does
 * nothing when clicked.
 */
package app.creditcard.listeners;

import android.content.DialogInterface;

import com.brirato.brirato.activities.creditcard.AppReceiptActivity;

public class DismissDialogListener implements DialogInterface.OnClickListener{

    public DismissDialogListener(AppReceiptActivity activity){

    }
    @Override
    public void onClick(DialogInterface dialog, int whichButton){

    }
}
