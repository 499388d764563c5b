/*
 * Observes the result of a card info update for one transaction kept from construction. The
 * transaction's approved flag, not the result, decides between signature capture and the failure
 * screen.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;
import app.core.ApiResult;
import app.network.ApiRequest;
import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class CardInfoUpdateHandler implements Observer {
    public final ApiRequest transaction;
    public final AppCreditCardInfoActivity activity;

    public CardInfoUpdateHandler(AppCreditCardInfoActivity activity, ApiRequest transaction) {
        this.activity = activity;
        this.transaction = transaction;
    }

    @Override
    public void onChanged(Object o) {
        ApiResult response = (ApiResult) o;
        // Progress is hidden before branching, so the indicator is turned off for success and
        // error alike.
        this.activity.hideProgress();
        if (response.isSuccess()) {
            if (this.transaction.approved) {
                this.activity.startSignature(this.transaction);
            } else {
                AppCreditCardInfoActivity.launchFailureScreen(this.activity);
            }
        } else {
            this.activity.handleError(response);
        }
    }
}
