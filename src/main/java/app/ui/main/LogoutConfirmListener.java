package app.ui.main;

import android.content.DialogInterface;

public class LogoutConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public LogoutConfirmListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // logout() shows progress again. showProgress reuses the existing dialog, so the second
        // call just shows it again. Without a session logout() sends nothing, so none is shown.
        if (activity.swiperContext.getSession() != null)
            activity.showLoadingProgress();
        activity.logout();
    }
}
