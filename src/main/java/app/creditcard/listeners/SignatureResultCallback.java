package app.creditcard.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;

import com.brirato.brirato.activities.creditcard.AppSignatureActivity;

public class SignatureResultCallback implements Observer {
	public final AppSignatureActivity activity;

	public SignatureResultCallback(AppSignatureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		// On success progress stays shown while the signature is sent with the transaction id of the
		// transaction result.
		if (result != null && result.isSuccess()) {
			activity.sendSignature(AppSignatureActivity.getSignatureData(activity), AppSignatureActivity.getTransactionResult(activity).transactionId);
		} else {
			activity.hideProgress();
			activity.handleError(result);
		}
	}
}
