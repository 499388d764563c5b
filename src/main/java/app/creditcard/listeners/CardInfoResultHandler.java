/*
 * Observes an ApiResult for the card info screen and routes it either to transaction handling or
 * to the error path.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;
import app.core.ApiResult;
import app.network.ApiRequest;
import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class CardInfoResultHandler implements Observer {
    public final AppCreditCardInfoActivity activity;

    public CardInfoResultHandler(AppCreditCardInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(Object o) {
        ApiResult result = (ApiResult) o;
        // The checks short-circuit, so a null result never reaches isSuccess; a success with a
        // null or non-ApiRequest payload goes to the error path.
        if (result != null && result.isSuccess() && result.payload != null && (result.payload instanceof ApiRequest)) {
            AppCreditCardInfoActivity.handleTransactionResult(this.activity, (ApiRequest) result.payload);
            return;
        }
        this.activity.hideProgress();
        this.activity.handleError(result);
    }
}
