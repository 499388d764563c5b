package app.ui.main;

import a.i.q;

import app.core.ApiResult;

public class LogoutResponseObserver implements q<ApiResult> {

    public final MainActivity activity;

    public LogoutResponseObserver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(ApiResult response) {
        // Every logout result, success or not, ends on the login screen.
        activity.hideProgress();
        MainActivity.openLogin(activity);
    }
}
