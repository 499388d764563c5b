/*
 * Checks the start and end date fields on the range screen and routes the search. An empty start
 * date is reported first, so when both are empty only the start-date error shows. When both are
 * filled, the combined-history flag picks either the transaction summary or the sales details
 * screen. The dates are passed on as trimmed text and are not parsed.
 */
package app.history.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.History.AppSelectRangeActivity;

public class DateRangeSearchListener implements View.OnClickListener {
	public final AppSelectRangeActivity activity;

	public DateRangeSearchListener(AppSelectRangeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		String fromDate = AppSelectRangeActivity.getStartDateText(activity).getText().toString().trim();
		String toDate = AppSelectRangeActivity.getEndDateText(activity).getText().toString().trim();

		if (fromDate == null || fromDate.length() == 0)
			activity.showErrorDialog(activity.getString(R.string.enter_start_date_text));
		else if (toDate == null || toDate.length() == 0)
			activity.showErrorDialog(activity.getString(R.string.enter_end_date_text));
		else {
			// Perform the requested search
			boolean isCombined = AppSelectRangeActivity.isCombinedHistory(activity);
			if (isCombined)
				AppSelectRangeActivity.routeToTransactionSummary(activity, fromDate, toDate);
			else
				AppSelectRangeActivity.routeToSalesDetails(activity, fromDate, toDate);
		}
	}
}
