/*
 * Runnable that, each time it runs, shows a message fixed at construction in the card info
 * activity's error dialog.
 */
package app.creditcard.listeners;

import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class ShowMessageRunnable implements Runnable {
    public final AppCreditCardInfoActivity activity;
    public final String message;

    public ShowMessageRunnable(AppCreditCardInfoActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        this.activity.showErrorDialog(this.message);
    }
}
