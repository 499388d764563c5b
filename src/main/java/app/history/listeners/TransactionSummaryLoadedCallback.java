/*
 * Loads transaction summary rows into the activity's item list, with progress hidden first. A
 * successful non-null payload replaces the list contents by clear and then addAll, and the view is
 * refreshed. A payload that is not an ArrayList throws ClassCastException at the cast, before the
 * list is cleared, and is then passed to handleError like a failed result.
 */
package app.history.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;

import com.brirato.brirato.activities.History.AppTransactionSummaryActivity;

import java.util.ArrayList;

public class TransactionSummaryLoadedCallback implements Observer {
	public final AppTransactionSummaryActivity activity;

	public TransactionSummaryLoadedCallback(AppTransactionSummaryActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		activity.hideProgress();
		if (result != null && result.isSuccess() && result.payload != null) {
			try {
				ArrayList summary = (ArrayList) result.payload;
				AppTransactionSummaryActivity.getItems(activity).clear();
				AppTransactionSummaryActivity.getItems(activity).addAll(summary);
				activity.refreshList();
			} catch (ClassCastException ce) {
				activity.handleError(result);
			}
		} else
			activity.handleError(result);
	}

}
