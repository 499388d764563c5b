/*
 * Each click shows the string register_info_text through the activity's showAlert, with the null
 * and false arguments passed as given.
 */
package app.login.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.Login.AppLoginActivity;

/**
 * The login screen's "learn more / register" link: tells how a merchant gets an account.
 */
public class RegisterClickListener implements View.OnClickListener {
	public final AppLoginActivity activity;

	public RegisterClickListener(AppLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.showAlert(null, activity.getString(R.string.register_info_text), false);
	}
}
