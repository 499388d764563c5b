/*
 * Observes the email result for the receipt screen and either shows a success message in a dialog
 * or hands the result to the activity's error handling.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;
import app.core.ApiResult;
import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppReceiptActivity;

/**
 * Processes the result of sending the receipt.
 */
public class ReceiptEmailResultHandler implements Observer {
    public final AppReceiptActivity activity;

    public ReceiptEmailResultHandler(AppReceiptActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object o) {
        ApiResult result = (ApiResult) o;
        this.activity.hideProgress();
        if (result != null && result.isSuccess() && result.payload != null && (result.payload instanceof String)) {
            String message = (String) result.payload;
            // An empty success payload is replaced by the app's stock success text before the
            // dialog is shown. A null or non-String payload goes to handleError instead.
            if(message.isEmpty()){
                message = activity.getString(R.string.email_success_message);
            }
            this.activity.showErrorDialog(message);
            return;
        }
        this.activity.handleError(result);
    }
}
