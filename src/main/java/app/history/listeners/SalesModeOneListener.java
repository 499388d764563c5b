/*
 * Opens the RANGE_TODAY view from the sales history screen. In transaction-summary mode it starts
 * the transaction summary, and otherwise it starts the sales details, passing RANGE_TODAY either
 * way. SalesModeTwoListener does the same with RANGE_MONTH.
 */
package app.history.listeners;

import android.view.View;

import com.brirato.brirato.activities.History.AppSalesHistoryActivity;
import com.brirato.brirato.activities.History.AppTransactionSummaryActivity;

public class SalesModeOneListener implements View.OnClickListener {
	public final AppSalesHistoryActivity activity;

	public SalesModeOneListener(AppSalesHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		boolean isTransaction = AppSalesHistoryActivity.isTransactionSummary(activity);
		if (isTransaction)
			AppSalesHistoryActivity.startTransactionSummary(activity, AppTransactionSummaryActivity.RANGE_TODAY);
		else
			AppSalesHistoryActivity.startDetails(activity, AppTransactionSummaryActivity.RANGE_TODAY);
	}

}
