/*
 * Whatever result the logout LiveData delivers, this hides the progress dialog and moves to the
 * login screen in a cleared task.
 */
package app.ui.main;

import androidx.lifecycle.Observer;

import app.core.ApiResult;

public class LogoutResponseObserver implements Observer<ApiResult> {

    public final MainActivity activity;

    public LogoutResponseObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChanged(ApiResult response) {
        activity.hideProgress();
        MainActivity.openLogin(activity);
    }
}
