/*
 * Shows a loaded receipt on the sales details screen, with progress hidden first. Only a
 * successful result with a String payload reaches showReceipt. Null results, failures and other
 * payload types go to handleError.
 */
package app.history.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;

import com.brirato.brirato.activities.History.AppSalesHistoryDetailsActivity;

public class SalesReceiptLoadedCallback implements Observer {
	public final AppSalesHistoryDetailsActivity activity;

	public SalesReceiptLoadedCallback(AppSalesHistoryDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		activity.hideProgress();
		if (result != null && result.isSuccess() && result.payload != null
				&& result.payload instanceof String) {
			activity.showReceipt((String) result.payload);
		} else
			activity.handleError(result);
	}

}
