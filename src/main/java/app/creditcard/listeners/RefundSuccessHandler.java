/*
 * Observes the server's refund response and calls the activity's refund response handling only
 * when the result succeeded with an ApiRequest payload. The payload itself is not passed on.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;
import app.core.ApiResult;
import app.network.ApiRequest;
import com.brirato.brirato.activities.creditcard.AppRefundEditActivity;

/**
 * Handles the server response to the refund request.
 */
public class RefundSuccessHandler implements Observer {
    public final AppRefundEditActivity activity;

    public RefundSuccessHandler(AppRefundEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object o) {
        ApiResult result = (ApiResult) o;
        if (result != null && result.isSuccess() && result.payload != null && (result.payload instanceof ApiRequest)) {
            AppRefundEditActivity.handleRefundResponse(this.activity);
            return;
        }
        // Progress is hidden only on this error path; the success path does not hide it here.
        this.activity.hideProgress();
        this.activity.handleError(result);
    }
}
