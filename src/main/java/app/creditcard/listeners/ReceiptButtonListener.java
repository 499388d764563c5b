/*
 * Routes clicks on the receipt screen's text, email and no-receipt buttons to the matching
 * activity action.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppReceiptActivity;

/**
 * Handles click events for buttons on the appReceipt screen
 */
public class ReceiptButtonListener implements View.OnClickListener {

    public final AppReceiptActivity activity;

    public ReceiptButtonListener(AppReceiptActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_text_button) {
            // The text and email paths each check storage permission with their own request code.
            // Without permission, they show a permission error instead of sharing or emailing.
            if (AppReceiptActivity.hasStoragePermission(activity, 502)) {
                AppReceiptActivity.shareReceiptFromClick(activity);
                return;
            }
            activity.showErrorDialog(this.activity.getString(R.string.no_permission_for_text));
        } else if (view.getId() == R.id.id_email_button) {
            if (AppReceiptActivity.hasStoragePermission(activity, 503)) {
                AppReceiptActivity.showEmailDialogFromClick(activity);
                return;
            }
            activity.showErrorDialog(this.activity.getString(R.string.no_permission_for_email));
        } else if (view.getId() == R.id.id_no_receipt_button) {
            AppReceiptActivity.goHomeFromClick(activity);
        }
    }
}
