/*
 * Routes clicks on the home screen. The credit button opens the credit-card home. The sales total
 * and transaction summary texts both open sales history, passing 1 and 2 respectively. Other view
 * ids are ignored.
 */
package app.home.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.Home.AppHomeScreenActivity;

public class HomeClickListener implements View.OnClickListener {
	public final AppHomeScreenActivity activity;

	public HomeClickListener(AppHomeScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.id_home_credit_button)
			AppHomeScreenActivity.launchCreditCardHome(activity);
		else if (view.getId() == R.id.id_home_sales_total_text)
			AppHomeScreenActivity.launchSalesHistory(activity, 1);
		else if (view.getId() == R.id.id_home_transaction_summary_text)
			AppHomeScreenActivity.launchSalesHistory(activity, 2);
	}
}
