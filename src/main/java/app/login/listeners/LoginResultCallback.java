/*
 * Completes login, with progress hidden first. A successful UserInfo payload becomes the swiper
 * context's session, the trimmed username from the field is saved to preferences, and the home
 * screen opens. Any other result, including null, goes to handleError.
 */
package app.login.listeners;

import androidx.lifecycle.Observer;

import app.core.ApiResult;
import app.network.UserInfo;
import app.receipt.util.UserPrefs;

import com.brirato.brirato.activities.Login.AppLoginActivity;

public class LoginResultCallback implements Observer {
	public final AppLoginActivity activity;

	public LoginResultCallback(AppLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged(Object data) {
		ApiResult result = (ApiResult) data;
		activity.hideProgress();
		if (result != null && result.isSuccess() && result.payload != null
				&& result.payload instanceof UserInfo) {
			UserInfo userInfo = (UserInfo) result.payload;
			activity.swiperContext.setSession(userInfo);
			
			// success, store username in prefs
			UserPrefs prefs = UserPrefs.getInstance();
			// The username is read from the field again here rather than taken from the payload,
			// so it is whatever text the field holds at the time the result arrives.
			prefs.saveUsername(activity, AppLoginActivity.getUsernameText(activity).getText().toString().trim());

			AppLoginActivity.openHome(activity);
		} else {
			activity.handleError(result);
		}
	}
}
