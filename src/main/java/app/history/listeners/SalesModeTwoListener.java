/*
 * Opens the RANGE_MONTH view from the sales history screen. In transaction-summary mode it starts
 * the transaction summary, and otherwise it starts the sales details, passing RANGE_MONTH either
 * way. SalesModeOneListener does the same with RANGE_TODAY.
 */
package app.history.listeners;

import android.view.View;

import com.brirato.brirato.activities.History.AppSalesHistoryActivity;
import com.brirato.brirato.activities.History.AppTransactionSummaryActivity;

public class SalesModeTwoListener implements View.OnClickListener {
	public final AppSalesHistoryActivity activity;

	public SalesModeTwoListener(AppSalesHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		boolean isTransaction = AppSalesHistoryActivity.isTransactionSummary(activity);
		if (isTransaction)
			AppSalesHistoryActivity.startTransactionSummary(activity, AppTransactionSummaryActivity.RANGE_MONTH);
		else
			AppSalesHistoryActivity.startDetails(activity, AppTransactionSummaryActivity.RANGE_MONTH);
	}

}
