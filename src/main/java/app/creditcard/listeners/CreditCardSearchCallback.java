/*
 * Observes a search result. A successful result whose payload is an ApiRequest makes the activity
 * report the transaction result, and progress is not hidden on that path. Anything else, including
 * null, hides progress and calls handleError.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;
import app.network.ApiRequest;

import com.brirato.brirato.activities.creditcard.AppSearchResultsActivity;

public class CreditCardSearchCallback implements Observer {
	public final AppSearchResultsActivity activity;
	
	public CreditCardSearchCallback(AppSearchResultsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		if (result != null && result.isSuccess() && result.payload != null
				&& result.payload instanceof ApiRequest)
		{
			AppSearchResultsActivity.reportTransactionResult(activity);
		}
		else {
			activity.hideProgress();
			activity.handleError(result);
		}
	}

}
