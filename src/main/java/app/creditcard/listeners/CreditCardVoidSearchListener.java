/*
 * Search button listener on the void screen that searches by the entered reference number.
 */
package app.creditcard.listeners;

import android.view.View;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppCreditCardVoidActivity;

public class CreditCardVoidSearchListener implements View.OnClickListener {
    public final AppCreditCardVoidActivity activity;

    public CreditCardVoidSearchListener(AppCreditCardVoidActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // Trimming means an entry of only spaces counts as empty, so it shows the error dialog
        // rather than starting a search with a blank reference.
        String refNo = AppCreditCardVoidActivity.getRefNoEditText(this.activity).getText().toString().trim();
        if (refNo.isEmpty()) {
            this.activity.showErrorDialog(this.activity.getString(R.string.please_enter_valid_search));
            return;
        }
        AppCreditCardVoidActivity.searchTransaction(this.activity, refNo);
    }
}
