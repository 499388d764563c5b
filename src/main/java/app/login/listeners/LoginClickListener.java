/*
 * Checks the trimmed username and password, and starts login only when checkInput accepts them.
 * Both fields are read and trimmed again for startLogin, so the values sent are the ones checked
 * as long as the text does not change in between.
 */
package app.login.listeners;

import android.view.View;

import com.brirato.brirato.activities.Login.AppLoginActivity;

public class LoginClickListener implements View.OnClickListener {
	public final AppLoginActivity activity;

	public LoginClickListener(AppLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		boolean valid = AppLoginActivity.checkInput(activity, AppLoginActivity.getUsernameText(activity).getText().toString().trim(), AppLoginActivity.getPasswordText(activity).getText().toString().trim());
		if (valid)
			AppLoginActivity.startLogin(activity, AppLoginActivity.getUsernameText(activity).getText().toString().trim(), AppLoginActivity.getPasswordText(activity).getText().toString().trim());
	}
}
