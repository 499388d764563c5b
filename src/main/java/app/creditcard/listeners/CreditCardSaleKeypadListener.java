/*
 * Keypad listener for the sale screen that turns a tapped key's view id into an action on the
 * activity. Digit keys zero through nine each set a one-character string, which the single call at
 * the end appends. The C key resets the amount and the plus key marks decimal entry, and both
 * return before the append. Keys with any other id are ignored.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppCreditCardSaleActivity;

public class CreditCardSaleKeypadListener implements View.OnClickListener {
    public final AppCreditCardSaleActivity activity;

    public CreditCardSaleKeypadListener(AppCreditCardSaleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Both locals are assigned on every path that reaches the final append, so that call
        // receives the activity and the chosen digit.
        AppCreditCardSaleActivity appCreditCardSaleActivity;
        String str;
        if (v.getId() == R.id.id_key_one) {
            appCreditCardSaleActivity = this.activity;
            str = "1";
        } else if (v.getId() == R.id.id_key_two) {
            appCreditCardSaleActivity = this.activity;
            str = "2";
        } else if (v.getId() == R.id.id_key_three) {
            appCreditCardSaleActivity = this.activity;
            str = "3";
        } else if (v.getId() == R.id.id_key_four) {
            appCreditCardSaleActivity = this.activity;
            str = "4";
        } else if (v.getId() == R.id.id_key_five) {
            appCreditCardSaleActivity = this.activity;
            str = "5";
        } else if (v.getId() == R.id.id_key_six) {
            appCreditCardSaleActivity = this.activity;
            str = "6";
        } else if (v.getId() == R.id.id_key_seven) {
            appCreditCardSaleActivity = this.activity;
            str = "7";
        } else if (v.getId() == R.id.id_key_eight) {
            appCreditCardSaleActivity = this.activity;
            str = "8";
        } else if (v.getId() == R.id.id_key_nine) {
            appCreditCardSaleActivity = this.activity;
            str = "9";
        } else {
            if (v.getId() == R.id.id_key_c) {
                AppCreditCardSaleActivity.resetAmount(this.activity);
                return;
            } else if (v.getId() == R.id.id_key_zero) {
                appCreditCardSaleActivity = this.activity;
                str = "0";
            } else {
                // The plus key is checked last. Any id not matched above also returns here without
                // changing the amount.
                if (v.getId() == R.id.id_key_plus) {
                    AppCreditCardSaleActivity.markDecimalEntry(this.activity);
                }
                return;
            }
        }
        AppCreditCardSaleActivity.appendDigits(appCreditCardSaleActivity, str);
    }
}
