/*
 * Observes the update result for one refund transaction held from construction. It opens the
 * receipt when the transaction was approved and the failure screen when it was not.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;
import app.core.ApiResult;
import app.network.ApiRequest;
import com.brirato.brirato.activities.creditcard.AppRefundEditActivity;

/**
 * Handles the server result for the given refund transaction.
 */
public class RefundUpdateHandler implements Observer {
    public final ApiRequest transaction;
    public final AppRefundEditActivity activity;

    public RefundUpdateHandler(AppRefundEditActivity activity, ApiRequest transaction) {
        this.activity = activity;
        this.transaction = transaction;
    }

    @Override
    public void onChanged(Object o) {
        ApiResult result = (ApiResult) o;
        this.activity.hideProgress();
        // A failed result goes to error handling first. The approved flag on the stored
        // transaction is consulted only after the result succeeded.
        if (!result.isSuccess()) {
            this.activity.handleError(result);
        } else if (this.transaction.approved) {
            AppRefundEditActivity.openReceiptFromClick(this.activity);
        } else {
            AppRefundEditActivity.openFailureFromClick(this.activity);
        }
    }
}
