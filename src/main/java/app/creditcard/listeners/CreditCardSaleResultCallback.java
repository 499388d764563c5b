/*
 * Handles the result of a sale step. A successful ApiRequest payload is tagged with the stored
 * transaction type and set as the swiper context's transaction, and then the sale request is
 * submitted. Any other result, including null, hides progress and goes to handleError.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;
import app.ui.main.AppLogger.TransactionType;
import app.network.ApiRequest;

import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class CreditCardSaleResultCallback implements Observer {
	public final AppCreditCardInfoActivity activity;
	public final TransactionType transactionType;

	public CreditCardSaleResultCallback(AppCreditCardInfoActivity activity, TransactionType transactionType) {
		this.activity = activity;
		this.transactionType = transactionType;
	}

	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		if (result != null && result.isSuccess() && result.payload != null
				&& result.payload instanceof ApiRequest)
		{
			ApiRequest request = (ApiRequest) result.payload;
			// The type is set before setTransaction, so the stored request carries the type that
			// was given to the constructor.
			request.transactionType = transactionType;
			activity.swiperContext.setTransaction(request);
			AppCreditCardInfoActivity.submitSaleRequest(activity);
		}
		else {
			activity.hideProgress();
			activity.handleError(result);
		}
	}

}
