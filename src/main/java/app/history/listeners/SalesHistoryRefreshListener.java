/*
 * On click, opens date range selection from the sales history screen by calling startSelectRange
 * on the activity.
 */
package app.history.listeners;

import android.view.View;

import com.brirato.brirato.activities.History.AppSalesHistoryActivity;

public class SalesHistoryRefreshListener implements View.OnClickListener {
	public final AppSalesHistoryActivity activity;

	public SalesHistoryRefreshListener(AppSalesHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppSalesHistoryActivity.startSelectRange(activity);
	}

}
