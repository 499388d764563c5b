/*
 * Builds a sale amount from an on-screen keypad and hands it to the card info screen. Digits shift
 * in from the right as cents, so the amount in amountEditText is always US currency with two
 * decimals. Each accepted change refreshes amountValue (the text without "$" and ",") and
 * formattedAmount (two decimals). markDecimalEntry copies the current amount into pendingAmount,
 * so the next digit is added to it as cents instead of being appended. resetAmount clears all of
 * this state, and continue sends formattedAmount and the trimmed note to
 * AppCreditCardInfoActivity.
 */
package com.brirato.brirato.activities.creditcard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.creditcard.listeners.CreditCardSaleChargeListener;
import app.creditcard.listeners.CreditCardSaleKeypadListener;
import app.ui.main.MainActivity;

import com.brirato.brirato.R;

import java.text.NumberFormat;
import java.util.Locale;

public class AppCreditCardSaleActivity extends MainActivity {

    /**
     * amountValue is empty until a key is accepted, and resetAmount leaves it as "0";
     * formattedAmount is empty until a key is accepted.
     */
    public String amountValue = "", formattedAmount = "";
    /**
     * Set by markDecimalEntry and cleared only by resetAmount, so pendingAmount is captured at
     * most once per reset.
     */
    public Boolean dotPressed = false;
    public EditText amountEditText, noteEditText;
    public String pendingAmount = "";

    public View.OnClickListener keypadListener = new CreditCardSaleKeypadListener(this);
    public View.OnClickListener continueListener = new CreditCardSaleChargeListener(this);

    /**
     * Normal path example: "$1.50" strips to "1.50", appending key "5" gives "1.505", removing the
     * point gives 1505, and 1505/100 formats as "$15.05".
     */
    public static void appendDigits(AppCreditCardSaleActivity appCreditCardSaleActivity, String key) {
        String str;

        // Pending path example: amountValue "1.50" and key "5" give tmpValue 5, 5/100 formats as
        // "$0.05", so str is "1.55" and later "$1.55". pendingAmount is cleared, so only one key
        // takes this path.
        if (appCreditCardSaleActivity.pendingAmount.length() > 0) {
            double original = Double.parseDouble(appCreditCardSaleActivity.amountValue);
            double tmpValue = Double.parseDouble(key.replaceAll("[$,.]", ""));

            str = String.format("%.2f", (double) (original + Double
                    .parseDouble(NumberFormat.getCurrencyInstance(Locale.US).format(tmpValue / 100).replaceAll("[$,]", ""))));
            appCreditCardSaleActivity.pendingAmount = "";
        } else {
            str = appCreditCardSaleActivity.amountEditText.getText().toString().replaceAll("[$,]", "");
            str += key;
        }

        // Both paths end here; dropping the point and dividing by 100 always leaves exactly two
        // decimal places.
        if (str.length() > 0) {
            double x = Double.parseDouble(str.replaceAll("[$,.]", ""));
            str = NumberFormat.getCurrencyInstance(Locale.US).format(x / 100);
        }

        // Longer results are dropped and the field keeps its old value. "$999,999.99" has 11
        // characters and "$1,000,000.00" has 13, so the amount stays below one million.
        if (str.length() <= 12) {
            appCreditCardSaleActivity.amountEditText.setText(str);
            appCreditCardSaleActivity.amountEditText.setSelection(str.length());
            appCreditCardSaleActivity.amountValue = appCreditCardSaleActivity.amountEditText.getText().toString().replaceAll("[$,]", "");
            // A one-character amountValue, such as the "0" from resetAmount, yields "0.00".
            appCreditCardSaleActivity.formattedAmount = String.format("%.2f", appCreditCardSaleActivity.amountValue.length() > 1 ? Double.parseDouble(appCreditCardSaleActivity.amountValue) : 0.0);
        }
    }

    public static void markDecimalEntry(AppCreditCardSaleActivity appCreditCardSaleActivity) {
        // Only the first call after a reset copies amountValue; later calls leave pendingAmount as
        // it is.
        if (!appCreditCardSaleActivity.dotPressed) {
            appCreditCardSaleActivity.pendingAmount = appCreditCardSaleActivity.amountValue;
        }
        appCreditCardSaleActivity.dotPressed = true;
    }

    public static void resetAmount(AppCreditCardSaleActivity appCreditCardSaleActivity) {
        appCreditCardSaleActivity.amountEditText.setText("");
        // "0" rather than "" keeps Double.parseDouble working if markDecimalEntry copies it next.
        appCreditCardSaleActivity.amountValue = "0";
        appCreditCardSaleActivity.pendingAmount = "";
        appCreditCardSaleActivity.formattedAmount = "";
        appCreditCardSaleActivity.dotPressed = false;
    }

    public static String getFormattedAmount(AppCreditCardSaleActivity appCreditCardSaleActivity) { return appCreditCardSaleActivity.formattedAmount; }

    public static void onContinueClicked(AppCreditCardSaleActivity appCreditCardSaleActivity) {
        appCreditCardSaleActivity.openInfoScreen();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_credit_card_sale_layout);

        amountEditText = (EditText) findViewById(R.id.id_credit_sale_amount_text);
        noteEditText = (EditText) findViewById(R.id.id_credit_sale_add_note_text);

        // Disabled so that the keypad listeners are the only way the amount changes.
        amountEditText.setEnabled(false);

        findViewById(R.id.id_credit_sale_continue_button).setOnClickListener(continueListener);

        findViewById(R.id.id_key_one).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_two).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_three).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_four).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_five).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_six).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_seven).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_eight).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_nine).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_c).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_zero).setOnClickListener(keypadListener);
        findViewById(R.id.id_key_plus).setOnClickListener(keypadListener);

        titleView.setText("Credit Card Payment");

        amountEditText.requestFocus();
    }

    public final void openInfoScreen() {
        Intent toLoadScreen = new Intent(this, AppCreditCardInfoActivity.class);
        // Subtotal and total get the same formattedAmount, which is still empty if no key has been
        // accepted.
        toLoadScreen.putExtra("subtotal_amount", formattedAmount);
        toLoadScreen.putExtra("total_amount", formattedAmount);
        // A note that is empty or only whitespace is sent as "".
        toLoadScreen.putExtra("description", noteEditText.getText().toString().trim().length() > 0 ? noteEditText.getText().toString().trim() : "");
        startActivity(toLoadScreen);
    }

}
