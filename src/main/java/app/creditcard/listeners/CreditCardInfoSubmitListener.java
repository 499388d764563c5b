/*
 * Copies the manual card entry form into the activity's fields and submits a sale when validation
 * passes. The swiped flag is cleared first, so the data counts as typed. The card number loses the
 * spaces added while typing, so "1234 5678" becomes "12345678", and the card type is detected from
 * that result.
 */
package app.creditcard.listeners;

import android.view.View;

import app.ui.main.AppLogger.TransactionType;
import app.receipt.util.CardUtils;

import com.brirato.brirato.activities.creditcard.AppCreditCardInfoActivity;

public class CreditCardInfoSubmitListener implements View.OnClickListener {
	public final AppCreditCardInfoActivity activity;
	
	public CreditCardInfoSubmitListener(AppCreditCardInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		AppCreditCardInfoActivity.setSwiped(activity, false);
		activity.cardNumber = AppCreditCardInfoActivity.getSwipeText(activity).getText().toString().trim().replaceAll(" ", "");
		AppCreditCardInfoActivity.setCardType(activity, CardUtils.INSTANCE.detectCardType(activity.cardNumber));
        activity.cvvNumber = AppCreditCardInfoActivity.getCvvText(activity).getText().toString().trim();
        activity.expiryDate = AppCreditCardInfoActivity.getExpiryText(activity).getText().toString().trim();
        activity.customerName = AppCreditCardInfoActivity.getCardHolderText(activity).getText().toString().trim();
        
        AppCreditCardInfoActivity.readForm(activity);
        // When validateInputs returns false, nothing is submitted from here.
        if (AppCreditCardInfoActivity.validateInputs(activity))
        	activity.submitTransaction(TransactionType.cc_sale);
	}
}
