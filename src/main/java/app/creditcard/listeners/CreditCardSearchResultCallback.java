/*
 * Finishes a search step, and progress is hidden first in every case. A successful result then
 * opens the receipt if the stored searchResult was approved, and the failure screen if it was not.
 * Approval comes from the request given to the constructor, not from the result payload. A failed
 * result goes to handleError.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;
import app.network.ApiRequest;

import com.brirato.brirato.activities.creditcard.AppSearchResultsActivity;

public class CreditCardSearchResultCallback implements Observer {
	public final AppSearchResultsActivity activity;
	public final ApiRequest searchResult;
	
	public CreditCardSearchResultCallback(AppSearchResultsActivity activity, ApiRequest searchResult) {
		this.activity = activity;
		this.searchResult = searchResult;
	}

	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		activity.hideProgress();
		if (result.isSuccess()) {
			if (searchResult.approved)
				AppSearchResultsActivity.launchReceipt(activity);
			else
				AppSearchResultsActivity.launchFailure(activity);
		} else {
			activity.handleError(result);
		}
	}

}
