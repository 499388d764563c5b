/*
 * Charge button listener for the sale screen that validates the entered amount before continuing.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.activities.creditcard.AppCreditCardSaleActivity;

public class CreditCardSaleChargeListener implements View.OnClickListener {
    public final AppCreditCardSaleActivity activity;

    public CreditCardSaleChargeListener(AppCreditCardSaleActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The formatted amount is read again for each check. A null, empty or non-positive value,
        // such as 0.00, which parses to 0.0, shows an alert instead of continuing.
        if (AppCreditCardSaleActivity.getFormattedAmount(this.activity) == null || AppCreditCardSaleActivity.getFormattedAmount(this.activity).length() == 0 || Double.parseDouble(AppCreditCardSaleActivity.getFormattedAmount(this.activity)) <= 0.0d) {
            this.activity.showAlert(null, "Please enter a valid Amount", false);
        } else {
            AppCreditCardSaleActivity.onContinueClicked(this.activity);
        }
    }
}
