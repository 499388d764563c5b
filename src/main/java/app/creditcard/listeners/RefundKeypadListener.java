/*
 * Keypad listener for the refund edit screen that maps each tapped key's view id to an action on
 * the activity. Digit keys zero through nine set a one-character value, which the single call at
 * the end appends. C resets the amount and plus marks decimal entry, and each of these returns
 * before that call.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppRefundEditActivity;

/**
 * Listen for touch events to any of the number keys on the keypad
 * Based on the key touched, add the appropriate value to the amount field
 */
public class RefundKeypadListener implements View.OnClickListener {

    public final AppRefundEditActivity activity;

    public RefundKeypadListener(AppRefundEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Both locals are set on every path that reaches the final append. Paths that set neither
        // return early.
        AppRefundEditActivity appRefundActivity;
        String value;
        if (v.getId() == R.id.id_key_one) {
            appRefundActivity = this.activity;
            value = "1";
        } else if (v.getId() == R.id.id_key_two) {
            appRefundActivity = this.activity;
            value = "2";
        } else if (v.getId() == R.id.id_key_three) {
            appRefundActivity = this.activity;
            value = "3";
        } else if (v.getId() == R.id.id_key_four) {
            appRefundActivity = this.activity;
            value = "4";
        } else if (v.getId() == R.id.id_key_five) {
            appRefundActivity = this.activity;
            value = "5";
        } else if (v.getId() == R.id.id_key_six) {
            appRefundActivity = this.activity;
            value = "6";
        } else if (v.getId() == R.id.id_key_seven) {
            appRefundActivity = this.activity;
            value = "7";
        } else if (v.getId() == R.id.id_key_eight) {
            appRefundActivity = this.activity;
            value = "8";
        } else if (v.getId() == R.id.id_key_nine) {
            appRefundActivity = this.activity;
            value = "9";
        } else {
            if (v.getId() == R.id.id_key_c) {
                AppRefundEditActivity.resetAmount(this.activity);
                return;
            } else if (v.getId() == R.id.id_key_zero) {
                appRefundActivity = this.activity;
                value = "0";
            } else {
                // Plus is tested last, so any view id not matched by an earlier branch returns
                // here with the amount unchanged.
                if (v.getId() == R.id.id_key_plus) {
                    AppRefundEditActivity.markDecimalEntry(this.activity);
                }
                return;
            }
        }
        AppRefundEditActivity.appendDigits(appRefundActivity, value);
    }
}
