/*
 * Applies loaded sales totals to the details screen, with progress hidden whatever the outcome. A
 * successful TransactionTotals payload is stored with setSummary, and only after that does
 * updateTotals run. Null results, failures and other payload types go to handleError.
 */
package app.history.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;
import app.network.TransactionTotals;

import com.brirato.brirato.activities.History.AppSalesHistoryDetailsActivity;

public class SalesDetailsLoadedCallback implements Observer {
	public final AppSalesHistoryDetailsActivity activity;

	public SalesDetailsLoadedCallback(AppSalesHistoryDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		activity.hideProgress();
		if (result != null && result.isSuccess() && result.payload != null
				&& result.payload instanceof TransactionTotals) {
			AppSalesHistoryDetailsActivity.setSummary(activity, (TransactionTotals) result.payload);
			AppSalesHistoryDetailsActivity.updateTotals(activity);
		} else
			activity.handleError(result);
	}

}
