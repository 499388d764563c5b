/*
 * Submit listener for the refund edit screen that checks the typed amount against the
 * transaction's amount before submitting the refund.
 */
package app.creditcard.listeners;

import android.view.View;
import android.widget.EditText;

import com.brirato.brirato.R;
import com.brirato.brirato.activities.creditcard.AppRefundEditActivity;

/**
 * Listen for a tap on the submit button.
 */
public class RefundSubmitListener implements View.OnClickListener {

    public final AppRefundEditActivity activity;

    public RefundSubmitListener(AppRefundEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v){
        EditText inputEditText = AppRefundEditActivity.getAmountEditText(this.activity);
        // Dollar signs and commas are removed before parsing, so a displayed value like $1,250.50
        // becomes 1250.50.
        String enteredAmount = inputEditText.getText().toString().replaceAll("[$,]", "");
        if (enteredAmount.length() == 0) {
            activity.showErrorDialog(activity.getString(R.string.please_enter_amount_refund));
        } else if (Float.valueOf(enteredAmount) > Float.valueOf((String) AppRefundEditActivity.getTransactionToRefund(this.activity).get("amount"))) {
            String alertMessage = activity.getString(R.string.refund_available_alert_text, new Object[]{AppRefundEditActivity.getTransactionToRefund(this.activity).get("amount").toString(), AppRefundEditActivity.getTransactionToRefund(this.activity).get("amount").toString()});
            this.activity.showErrorDialog(alertMessage);
        } else {
            this.activity.submitRefundTransaction();
        }
    }
}
