/*
 * Handles the email action on the sales details screen. On each click, prepareEmail runs and then
 * sendEmail, always in that order.
 */
package app.history.listeners;

import android.view.View;

import com.brirato.brirato.activities.History.AppSalesHistoryDetailsActivity;

public class SalesDetailsActionListener implements View.OnClickListener {
	public final AppSalesHistoryDetailsActivity activity;

	public SalesDetailsActionListener(AppSalesHistoryDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.prepareEmail();
		activity.sendEmail();
	}

}
