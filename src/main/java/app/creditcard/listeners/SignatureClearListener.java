package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.activities.creditcard.AppSignatureActivity;

public class SignatureClearListener implements View.OnClickListener {
	public final AppSignatureActivity activity;

	public SignatureClearListener(AppSignatureActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Every click clears the signature view; nothing else changes here.
		AppSignatureActivity.getSignatureView(activity).clear();
	}
}
