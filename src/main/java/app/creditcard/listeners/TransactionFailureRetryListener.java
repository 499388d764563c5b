/*
 * Handles this button on the failure screen by calling exitToHome, so the click leaves through the
 * activity's home route rather than a plain finish.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.activities.creditcard.AppTransactionFailureActivity;

public class TransactionFailureRetryListener implements View.OnClickListener {
	public final AppTransactionFailureActivity activity;

	public TransactionFailureRetryListener(AppTransactionFailureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppTransactionFailureActivity.exitToHome(activity);
	}

}
