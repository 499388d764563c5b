/*
 * Routes clicks from the three buttons on the credit-card home screen. Sale opens the sale flow,
 * while refund and void both go through launchVoid with a different transaction type. Clicks on
 * any other view id do nothing.
 */
package app.creditcard.listeners;

import android.view.View;

import app.ui.main.AppLogger.TransactionType;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppCreditCardHomeActivity;

public class CreditCardHomeClickListener implements View.OnClickListener {
	public final AppCreditCardHomeActivity activity;
	
	public CreditCardHomeClickListener(AppCreditCardHomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.id_credit_sale_button)
			AppCreditCardHomeActivity.launchSale(activity);
		else if (view.getId() == R.id.id_credit_refund_button)
			AppCreditCardHomeActivity.launchVoid(activity, TransactionType.cc_refund);
		else if (view.getId() == R.id.id_credit_void_button)
			AppCreditCardHomeActivity.launchVoid(activity, TransactionType.cc_void);
	}
}
