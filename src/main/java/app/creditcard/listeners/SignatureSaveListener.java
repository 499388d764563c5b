/*
 * Sends the drawn signature when the save button is clicked. The activity's submitSignature does
 * the work, and it is called again on each click.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.activities.creditcard.AppSignatureActivity;

public class SignatureSaveListener implements View.OnClickListener {
	public final AppSignatureActivity activity;

	public SignatureSaveListener(AppSignatureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		AppSignatureActivity.submitSignature(activity);
	}
}
