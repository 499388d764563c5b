/*
 * Closes the signature step once saving finishes. Progress is hidden first in every case. A
 * successful result then finishes with the receipt, and any other result, including null, goes to
 * handleError.
 */
package app.creditcard.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;

import com.brirato.brirato.activities.creditcard.AppSignatureActivity;

public class SignatureSavedCallback implements Observer {
	public final AppSignatureActivity activity;

	public SignatureSavedCallback(AppSignatureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		activity.hideProgress();
		if (result != null && result.isSuccess())
			activity.finishWithReceipt();
		else
			activity.handleError(result);
	}
}
