/*
 * Closes the transaction failure screen on click by finishing the activity, which leaves the user
 * on the screen beneath it in the back stack.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.activities.creditcard.AppTransactionFailureActivity;

public class TransactionFailureCloseListener implements View.OnClickListener {
	public final AppTransactionFailureActivity activity;

	public TransactionFailureCloseListener(AppTransactionFailureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}

}
