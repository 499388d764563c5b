/*
 * Runnable that updates the swiper status text on the card info screen with a message given at
 * construction.
 */
package app.creditcard.listeners;

import android.text.TextUtils;
import android.view.View;

import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class ErrorMessageRunnable implements Runnable {

    public final AppCreditCardInfoActivity activity;
    public final String message;

    public ErrorMessageRunnable(AppCreditCardInfoActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        // The status text is hidden first and shown again only for a non-null, non-empty message,
        // so an empty message removes it from view.
        AppCreditCardInfoActivity.getSwiperStatusText(this.activity).setVisibility(View.GONE);
        if (!TextUtils.isEmpty(this.message)) {
            AppCreditCardInfoActivity.getSwiperStatusText(this.activity).setVisibility(View.VISIBLE);
            AppCreditCardInfoActivity.getSwiperStatusText(this.activity).setText(this.message);
        }
    }
}
