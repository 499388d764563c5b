/*
 * Observes the result that yields the refund request, stamps it with the screen's transaction type
 * and stores it on the swiper context before submitting.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;
import app.core.ApiResult;
import app.network.ApiRequest;
import com.brirato.brirato.activities.creditcard.AppRefundEditActivity;

/**
 * Sets the transaction type on the returned request and sends it on.
 */
public class RefundResultHandler implements Observer {
    public final AppRefundEditActivity activity;

    public RefundResultHandler(AppRefundEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object o) {
        ApiResult result = (ApiResult) o;
        if (result != null && result.isSuccess() && result.payload != null && (result.payload instanceof ApiRequest)) {
            ApiRequest request = (ApiRequest) result.payload;
            // The type and the stored transaction are set before submitRefundRequest, which is
            // called with only the activity. Failures skip submission, hide progress and go to
            // error handling.
            request.transactionType = AppRefundEditActivity.getTransactionType(this.activity);
            this.activity.swiperContext.setTransaction(request);
            AppRefundEditActivity.submitRefundRequest(this.activity);
            return;
        }
        this.activity.hideProgress();
        this.activity.handleError(result);
    }
}
